// Stand-in for io.customer.sdk.data.model.Region of the Customer.io SDK (not served by the
// registry).
package io.customer.sdk.data.model;

public enum Region {
    US
}
