// Stand-in for io.customer.messaginginapp.type.InlineMessageActionListener of the Customer.io SDK
// (not served by the registry). The stand-ins have no messages, so it is never called.
package io.customer.messaginginapp.type;

public interface InlineMessageActionListener {
    void onActionClick(InAppMessage message, String actionValue, String actionName);
}
