package com.callavia.android.appsetup.model

/**
 * Ad units that replace the defaults for content whose keywords or sections match. keywords and
 * sections are comma-separated lists.
 */
data class AdUnitOverride(
    val keywords: String,
    val sections: String,
    val interval: Int,
    val adUnit: String,
    val stickyAdUnit: String,
    val inlineAdUnit: String,
    val intervalType: String,
    val videoAdParameters: String,
    val videoAdProvideMetadata: Boolean
)
