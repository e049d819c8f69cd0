package com.callavia.android.appsetup.model

import android.graphics.Color
import com.callavia.android.feed.model.Block
import com.callavia.android.sections.model.SectionTopic

/**
 * The main config (parseAppConfig) or a section's config (parseSectionConfig). Each parser passes
 * only its own fields; the rest keep these defaults.
 */
data class Config(
    val id: String = "",
    val launchAction: String = "",
    val launchId: String = "",
    val primaryBackgroundColor: Int = Color.WHITE,
    val primaryCardFillColor: Int = Color.WHITE,
    val primaryTextColor: Int = Color.BLACK,
    val secondaryTextColor: Int = Color.GRAY,
    val headerBackgroundColor: Int = Color.WHITE,
    val headerTextColor: Int = Color.BLACK,
    val menuColor: String = "",
    val menuLabelColor: String = "",
    val menuLabelTopics: String = "",
    val menuLabelMoreLinks: String = "",
    val menuLabelInfo: String = "",
    val menuTextColor: Int = Color.BLACK,
    val accentColor: Int = Color.BLACK,
    val accentColorText: Int = Color.WHITE,
    val accentBar: String = "",
    val loginDisplay: String = "",
    val aboutText: String = "",
    val aboutLink: String = "",
    val feedbackEmail: String = "",
    val privacyPolicyText: String = "",
    val privacyPolicyLink: String = "",
    val termsConditionsText: String = "",
    val termsConditionsLink: String = "",
    val adInlineUnit: String = "",
    val adVideoUnitParam: String = "",
    val splashAd: String = "",
    val adInlineInterval: Int = 0,
    val adInlineIntervalDisplay: String = "",
    val adVideoInterval: Int = 0,
    val adVideoUnit: String = "",
    val weatherPageUrl: String = "",
    val weatherBug: Boolean = false,
    val adStickyTopicsUnit: String = "",
    val adStickyMediaUnit: String = "",
    val adInterstitialUnit: String = "",
    val adInterstitialInterval: Int = 0,
    val paywallMessage: String = "",
    val weatherZipcode: String = "",
    val weatherNative: Boolean = false,
    val weatherConfigDisplay: Boolean = true,
    val banner: AlertBanner = AlertBanner(),
    val defaultImage: DefaultImage = DefaultImage(),
    val pinnedContent: Block? = null,
    val breakingNews: Block? = null,
    val assetFeed: List<Block> = emptyList(),
    val topics: List<SectionTopic> = emptyList(),
    val moreLinks: List<SectionTopic> = emptyList(),
    val enableBlockCards: Boolean = false,
    val enableBlockCardsThumbnails: Boolean = false
)
