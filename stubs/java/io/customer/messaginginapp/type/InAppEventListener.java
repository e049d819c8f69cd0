// Stand-in for io.customer.messaginginapp.type.InAppEventListener of the Customer.io SDK (not
// served by the registry). The stand-ins have no messages, so it is never called.
package io.customer.messaginginapp.type;

public interface InAppEventListener {
    void messageShown(InAppMessage message);

    void messageDismissed(InAppMessage message);

    void errorWithMessage(InAppMessage message);

    void messageActionTaken(InAppMessage message, String actionValue, String actionName);
}
