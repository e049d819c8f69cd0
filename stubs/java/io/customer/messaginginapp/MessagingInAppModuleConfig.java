// Stand-in for io.customer.messaginginapp.MessagingInAppModuleConfig of the Customer.io SDK (not
// served by the registry): it records its settings.
package io.customer.messaginginapp;

import io.customer.messaginginapp.type.InAppEventListener;
import io.customer.sdk.data.model.Region;

/**
 * The site id, region and listener are kept but never read in this stub, since it has no getters.
 */
public final class MessagingInAppModuleConfig {
    private final String siteId;
    private final Region region;
    private final InAppEventListener eventListener;

    private MessagingInAppModuleConfig(Builder builder) {
        siteId = builder.siteId;
        region = builder.region;
        eventListener = builder.eventListener;
    }

    public static final class Builder {
        private final String siteId;
        private final Region region;
        private InAppEventListener eventListener;

        public Builder(String siteId, Region region) {
            this.siteId = siteId;
            this.region = region;
        }

        public Builder setEventListener(InAppEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        public MessagingInAppModuleConfig build() {
            return new MessagingInAppModuleConfig(this);
        }
    }
}
