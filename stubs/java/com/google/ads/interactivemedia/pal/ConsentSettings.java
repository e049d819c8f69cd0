// Stand-in for com.google.ads.interactivemedia.pal.ConsentSettings of Google's PAL SDK (not served
// by the registry).
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {
    /**
     * Stored but never read in this stub, whereas PAL uses it to decide whether it may use
     * storage.
     */
    private final boolean allowStorage;

    private ConsentSettings(boolean allowStorage) {
        this.allowStorage = allowStorage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean allowStorage;

        public Builder allowStorage(Boolean allowStorage) {
            this.allowStorage = allowStorage;
            return this;
        }

        public ConsentSettings build() {
            return new ConsentSettings(allowStorage);
        }
    }
}
