// Stand-in for io.customer.messaginginapp.ui.InlineInAppMessageView of the Customer.io SDK (not
// served by the registry): an empty FrameLayout, as there are no messages to show.
package io.customer.messaginginapp.ui;

import android.content.Context;
import android.widget.FrameLayout;

import io.customer.messaginginapp.type.InlineMessageActionListener;

public final class InlineInAppMessageView extends FrameLayout {
    private InlineMessageActionListener actionListener;
    private String elementId;

    public InlineInAppMessageView(Context context) {
        super(context);
    }

    public void setActionListener(InlineMessageActionListener listener) {
        this.actionListener = listener;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }
}
