// Stand-in for com.redfast.promotion.PromotionResultCode of the RedFast SDK (not served by the
// registry).
package com.redfast.promotion;

public enum PromotionResultCode {
    NOT_ENABLED
}
