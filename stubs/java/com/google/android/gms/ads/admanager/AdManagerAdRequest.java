// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest of the Google Mobile Ads SDK
// (not served by the registry): it records its targeting, which nothing sends anywhere.
package com.google.android.gms.ads.admanager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the SDK's class, which extends AdRequest, this stub stands alone and only holds the PPID
 * and targeting, which nothing but toString reads.
 */
public final class AdManagerAdRequest {
    private final String publisherProvidedId;
    private final Map<String, String> customTargeting;

    private AdManagerAdRequest(Builder builder) {
        publisherProvidedId = builder.publisherProvidedId;
        customTargeting = new LinkedHashMap<>(builder.customTargeting);
    }

    @Override
    public String toString() {
        return "AdManagerAdRequest(ppid=" + publisherProvidedId + ", " + customTargeting + ")";
    }

    public static final class Builder {
        private String publisherProvidedId;
        private final Map<String, String> customTargeting = new LinkedHashMap<>();

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, String.join(",", values));
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
