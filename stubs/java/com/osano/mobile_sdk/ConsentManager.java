// Stand-in for com.osano.mobile_sdk.ConsentManager of the Osano consent SDK (not served by the
// registry): it records its settings and contacts no one.
package com.osano.mobile_sdk;

import android.content.Context;

public final class ConsentManager {
    private final String configId;
    private final String customerId;
    private final String consentingDomain;
    private final int timeoutInSeconds;

    private ConsentManager(Builder builder) {
        configId = builder.configId;
        customerId = builder.customerId;
        consentingDomain = builder.consentingDomain;
        timeoutInSeconds = builder.timeoutInSeconds;
    }

    public static final class Builder {
        private String configId;
        private String customerId;
        private String consentingDomain;
        private int timeoutInSeconds;

        /**
         * The context is ignored and the four settings are never read, so unlike the Osano SDK
         * this manager loads, stores and sends no consent.
         */
        public Builder(Context context) {
        }

        public Builder setConfigId(String configId) {
            this.configId = configId;
            return this;
        }

        public Builder setCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder setConsentingDomain(String consentingDomain) {
            this.consentingDomain = consentingDomain;
            return this;
        }

        public Builder setTimeoutInSeconds(int timeoutInSeconds) {
            this.timeoutInSeconds = timeoutInSeconds;
            return this;
        }

        public ConsentManager build() {
            return new ConsentManager(this);
        }
    }
}
