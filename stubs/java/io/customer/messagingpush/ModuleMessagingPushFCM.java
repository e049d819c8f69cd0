// Stand-in for io.customer.messagingpush.ModuleMessagingPushFCM of the Customer.io SDK (not served
// by the registry): a module that does nothing.
package io.customer.messagingpush;

public final class ModuleMessagingPushFCM {
}
