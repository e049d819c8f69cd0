package com.callavia.android.feed.model

import android.graphics.Color
import com.callavia.android.utilities.parseColor

/**
 * A feed block. The colours the screens draw with arrive as strings and are kept as colour ints;
 * [assets] is a mutable copy, as ad cards are inserted into it.
 */
class Block(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val style: String = "",
    backgroundColor: String = "",
    textColor: String = "",
    val accentBar: String = "",
    val accentColor: String = "",
    val accentTextColor: String = "",
    val pos: String = "",
    val unit: String = "",
    val textSecondary: String = "",
    val textCondition: String = "",
    val textValue: String = "",
    val textRectangleSelected: String = "",
    val textRectangleUnselected: String = "",
    val bgRectangleSelected: String = "",
    val bgRectangleUnselected: String = "",
    val bgDetails: String = "",
    val textDetails: String = "",
    val arrowColor: String = "",
    val cardColor: String = "",
    cardOutlineColor: String = "",
    val textTitle: String = "",
    val textTitleAlign: String = "",
    val text: String = "",
    val link: String = "",
    val textColorTitle: String = "",
    val img: String = "",
    val adUnit: String = "",
    val adUnitVideo: String = "",
    val adInterval: Int = 0,
    val showRelated: Boolean = false,
    val showProfile: Boolean = false,
    val showImg: Boolean = false,
    val barColorPrimary: String = "",
    val barColorSecondary: String = "",
    val barColorTertiary: String = "",
    val zipcode: String = "",
    val titleClickThru: String = "",
    val topics: List<String> = emptyList(),
    assets: List<Card> = emptyList()
) {
    val backgroundColor: Int = parseColor(backgroundColor)
    val textColor: Int = parseColor(textColor, Color.BLACK)
    val cardOutlineColor: Int = parseColor(cardOutlineColor)
    val assets: MutableList<Card> = assets.toMutableList()

    val bannerAdUnit: String get() = adUnit

    /** The cards an audio player plays from this block: every asset but the ad cards. */
    val audioPlayerCards: List<Card> get() = assets.filter { !it.isBanner }

    fun shouldIncludeAds(): Boolean = adUnit.isNotEmpty()
}
