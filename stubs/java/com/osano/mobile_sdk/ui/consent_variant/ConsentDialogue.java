// Stand-in for com.osano.mobile_sdk.ui.consent_variant.ConsentDialogue of the Osano consent SDK
// (not served by the registry): a small dialog with Accept (all categories) and Deny, which calls
// the result listener.
package com.osano.mobile_sdk.ui.consent_variant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.osano.mobile_sdk.ConsentManager;
import com.osano.mobile_sdk.data.model.Category;

import java.util.Arrays;
import java.util.List;

public class ConsentDialogue extends DialogFragment {
    private OnConsentResultListener listener;

    public interface OnConsentResultListener {
        void onAccept(List<Category> categories);

        void onDeny();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle("Your privacy")
                .setMessage("We use cookies and similar data to run the app, measure use and show ads.")
                .setPositiveButton("Accept", (dialog, which) -> {
                    // Accept always grants every Category at once; this stub's fixed dialog offers
                    // no per-category choice, unlike the SDK's consent screen.
                    if (listener != null) listener.onAccept(Arrays.asList(Category.values()));
                })
                .setNegativeButton("Deny", (dialog, which) -> {
                    if (listener != null) listener.onDeny();
                })
                .create();
    }

    public static final class Builder {
        private OnConsentResultListener listener;

        /**
         * Both arguments are ignored, so the title and message stay fixed here rather than
         * following the manager's configuration.
         */
        public Builder(Context context, ConsentManager consentManager) {
        }

        public Builder setOnConsentResultListener(OnConsentResultListener listener) {
            this.listener = listener;
            return this;
        }

        public void showAsDialog(FragmentManager fragmentManager) {
            ConsentDialogue dialogue = new ConsentDialogue();
            dialogue.listener = listener;
            dialogue.show(fragmentManager, "osano_consent");
        }
    }
}
