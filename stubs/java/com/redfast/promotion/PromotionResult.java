// Stand-in for com.redfast.promotion.PromotionResult of the RedFast SDK (not served by the
// registry).
package com.redfast.promotion;

public final class PromotionResult {
    private final PromotionResultCode code;

    PromotionResult(PromotionResultCode code) {
        this.code = code;
    }

    public PromotionResultCode getCode() {
        return code;
    }
}
