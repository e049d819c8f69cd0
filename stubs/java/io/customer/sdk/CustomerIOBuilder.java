// Stand-in for io.customer.sdk.CustomerIOBuilder of the Customer.io SDK (not served by the
// registry): it records its settings and starts nothing.
package io.customer.sdk;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class CustomerIOBuilder {
    private final String apiKey;
    private String migrationSiteId;
    private boolean autoTrackActivityScreens;
    private boolean autoTrackDeviceAttributes;
    private final List<Object> modules = new ArrayList<>();

    public CustomerIOBuilder(Application application, String apiKey) {
        this.apiKey = apiKey;
    }

    public CustomerIOBuilder migrationSiteId(String siteId) {
        this.migrationSiteId = siteId;
        return this;
    }

    public CustomerIOBuilder autoTrackActivityScreens(boolean track) {
        this.autoTrackActivityScreens = track;
        return this;
    }

    public CustomerIOBuilder autoTrackDeviceAttributes(boolean track) {
        this.autoTrackDeviceAttributes = track;
        return this;
    }

    public CustomerIOBuilder addCustomerIOModule(Object module) {
        modules.add(module);
        return this;
    }

    public CustomerIO build() {
        Log.d("CustomerIO", "site " + migrationSiteId + ", " + modules.size() + " modules, screens "
                + autoTrackActivityScreens + ", device " + autoTrackDeviceAttributes);
        return CustomerIO.initialize();
    }
}
