// Stand-in for com.osano.mobile_sdk.ui.consent_variant.OnConsentVariantDialogListener of the Osano
// consent SDK (not served by the registry). The caller only implements it beside
// ConsentDialogue.OnConsentResultListener, which carries the callbacks.
package com.osano.mobile_sdk.ui.consent_variant;

public interface OnConsentVariantDialogListener {
}
