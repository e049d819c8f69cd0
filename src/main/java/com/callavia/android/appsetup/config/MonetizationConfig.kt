package com.callavia.android.appsetup.config

import com.callavia.android.appsetup.model.AdUnitOverride
import com.callavia.android.appsetup.model.Monetization
import com.callavia.android.articledetail.model.Article
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.network.parseMonetization

/**
 * Ad units and intervals. Each comes from the profile config's ad group when that group is
 * enabled, else from the main config. Article and video units give way to the first override
 * whose keywords or sections match the content.
 */
object MonetizationConfig {
    private val stored = StoredConfig(Prefs::getProfileConfig, ::parseMonetization)
    private val monetization: Monetization
        get() = stored.get()
    private val config
        get() = AppConfig.config

    val splashAd: String?
        get() = config.splashAd.ifEmpty { monetization.appLaunchOverlayImage }

    /** "assets" or "manual": how home feed banners are placed. */
    val bannerAdIntervalDisplay: String
        get() = if (monetization.enableAssetFeedAds) monetization.inlineAdIntervalType else config.adInlineIntervalDisplay

    /** Cards between home feed banners; at least 1. */
    val bannerAdInterval: Int
        get() = (if (monetization.enableAssetFeedAds) monetization.inlineAdInterval else config.adInlineInterval)
            .coerceAtLeast(1)

    val collectionAdUnit: String
        get() = if (monetization.enableCollectionAds) monetization.collectionPageAdUnit else ""
    val collectionAdInterval: Int
        get() = if (monetization.enableCollectionAds) monetization.collectionPageAdInterval else 0

    val eEditionAdUnit: String?
        get() = if (monetization.eEditionAds) monetization.eEditionStickyAdUnit else null
    val eEditionAdInterval: Int
        get() = if (monetization.eEditionAds) monetization.eEditionStickyAdInterval else 0

    val interstitialAdUnit: String
        get() = if (monetization.enableArticleAds) monetization.interstitialAdUnit else config.adInterstitialUnit
    val interstitialAdInterval: Int
        get() = if (monetization.enableArticleAds) monetization.interstitialAdInterval else config.adInterstitialInterval

    fun getArticleAdUnit(article: Article): String {
        if (!monetization.enableArticleAds) return config.adInlineUnit
        val override = monetization.articleAdUnitOverrides.matching(article.keywords, article.sections)
        return override?.inlineAdUnit?.ifEmpty { null } ?: monetization.articleInlineAdUnit
    }

    fun getArticleStickyAdUnit(article: Article): String? {
        if (!monetization.enableArticleAds) return config.adStickyMediaUnit
        val override = monetization.articleAdUnitOverrides.matching(article.keywords, article.sections)
        return override?.stickyAdUnit?.ifEmpty { null } ?: monetization.articleStickyAdUnit
    }

    fun getVideoAdUnit(card: Card?): String {
        if (!monetization.enableVideoAds) return config.adVideoUnit
        return videoOverride(card)?.adUnit?.ifEmpty { null } ?: monetization.videoAdUnit
    }

    /** Extra query parameters for the video and its ad request. */
    fun getVideoMacros(card: Card?): String {
        if (!monetization.enableVideoAds) return config.adVideoUnitParam
        return videoOverride(card)?.videoAdParameters?.ifEmpty { null } ?: monetization.videoAdParameters
    }

    /** Whether the ad request carries the video's title and keywords. */
    fun provideVideoMetadata(card: Card?): Boolean {
        if (!monetization.enableVideoAds) return false
        return videoOverride(card)?.videoAdProvideMetadata ?: monetization.videoAdProvideMetadata
    }

    private fun videoOverride(card: Card?): AdUnitOverride? =
        card?.let { monetization.videoAdUnitOverrides.matching(it.keywordsList, listOf(it.source)) }

    /** The first override listing one of [keywords] or [sections] (comma-separated, any case). */
    private fun List<AdUnitOverride>.matching(keywords: List<String>, sections: List<String>): AdUnitOverride? {
        fun String.matchesAny(values: List<String>) = split(',').map { it.trim() }
            .any { item -> item.isNotEmpty() && values.any { it.equals(item, ignoreCase = true) } }
        return firstOrNull { it.keywords.matchesAny(keywords) || it.sections.matchesAny(sections) }
    }
}
