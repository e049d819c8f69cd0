// Stand-in for io.customer.messaginginapp.ModuleMessagingInApp of the Customer.io SDK (not served
// by the registry): it holds its config and never shows a message.
package io.customer.messaginginapp;

public final class ModuleMessagingInApp {
    private final MessagingInAppModuleConfig config;

    public ModuleMessagingInApp(MessagingInAppModuleConfig config) {
        this.config = config;
    }
}
