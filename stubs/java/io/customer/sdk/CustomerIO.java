// Stand-in for io.customer.sdk.CustomerIO of the Customer.io SDK (not served by the registry): the
// instance CustomerIOBuilder.build() makes; it only logs whom it is told to identify.
package io.customer.sdk;

import android.util.Log;

public final class CustomerIO {
    private static CustomerIO instance;

    private CustomerIO() {
    }

    static synchronized CustomerIO initialize() {
        if (instance == null) instance = new CustomerIO();
        return instance;
    }

    /** Throws IllegalStateException before CustomerIOBuilder.build(), as the SDK does. */
    public static synchronized CustomerIO instance() {
        if (instance == null) throw new IllegalStateException("CustomerIO is not initialized");
        return instance;
    }

    public void identify(String userId) {
        Log.d("CustomerIO", "identify " + userId);
    }
}
