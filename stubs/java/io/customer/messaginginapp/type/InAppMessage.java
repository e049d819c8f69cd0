// Stand-in for io.customer.messaginginapp.type.InAppMessage of the Customer.io SDK (not served by
// the registry). The stand-ins have no messages, so none is ever made.
package io.customer.messaginginapp.type;

public final class InAppMessage {
    private InAppMessage() {
    }
}
