// Stand-in for com.osano.mobile_sdk.data.model.Category of the Osano consent SDK (not served by the
// registry): the consent categories.
package com.osano.mobile_sdk.data.model;

public enum Category {
    ESSENTIAL, ANALYTICS, MARKETING, PERSONALIZATION
}
