package com.callavia.android.appsetup.model

/**
 * Ad settings from the profile config's "monetization" object.
 */
data class Monetization(
    val enableArticleAds: Boolean,
    val articleInlineAdUnit: String,
    val articleInlineAdInterval: Int,
    val articleInlineAdIntervalType: String,
    val articleStickyAdUnit: String,
    val articleHeaderAdUnit: String,
    val articleAdUnitOverrides: List<AdUnitOverride>,
    val enableCollectionAds: Boolean,
    val collectionPageAdUnit: String,
    val collectionPageAdInterval: Int,
    val eEditionAds: Boolean,
    val eEditionStickyAdUnit: String,
    val eEditionStickyAdInterval: Int,
    val appLaunchOverlayImage: String,
    val appLaunchDelay: Int,
    val appOpenAdUnit: String,
    val enableVideoAds: Boolean,
    val videoAdUnit: String,
    val videoAdInterval: Int,
    val videoAdParameters: String,
    val videoAdProvideMetadata: Boolean,
    val videoAdUnitOverrides: List<AdUnitOverride>,
    val enableForYouAds: Boolean,
    val forYouAdUnit: String,
    val forYouAdInterval: Int,
    val enableAssetFeedAds: Boolean,
    val inlineAdUnit: String,
    val inlineAdIntervalType: String,
    val inlineAdInterval: Int,
    val stickyAdUnit: String,
    val interstitialAdUnit: String,
    val interstitialAdInterval: Int
)
