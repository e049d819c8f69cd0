/*
 * Turns the stored profile config string into view colours, feature switches, analytics ids and
 * card helpers. Every getter reads through StoredConfig, so a config saved after launch is parsed
 * again and later reads use it. Button, tab and block accent colours fall back to accentColor.
 * accentColor is the main config's accent unless that is transparent, and then a fixed blue. Date
 * formatting, badge selection and button tinting act on the views and dates the caller passes in.
 */
package com.callavia.android.appsetup.config

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.callavia.android.appsetup.model.Customization
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.network.parseCustomization
import com.callavia.android.utilities.parseColor
import java.util.Date

/**
 * Colours, switches and analytics ids from the profile config. An empty or invalid colour gives
 * the default named beside it.
 */
object CustomizationConfig {
    /**
     * Parsed with parseCustomization; the profile string is the same one other config objects
     * read, each with its own parser.
     */
    private val stored = StoredConfig(Prefs::getProfileConfig, ::parseCustomization)
    private val customization: Customization
        get() = stored.get()

    /** The main config's accent colour, else a plain blue. */
    private val accentColor: Int
        get() = AppConfig.config.accentColor.takeIf { it != Color.TRANSPARENT } ?: 0xFF1565C0.toInt()

    /**
     * Every colour getter below goes through this except sectionIndicatorColor, which is already
     * an Int.
     */
    private fun color(value: String, default: Int) = parseColor(value, default)

    val navBarBackgroundColor get() = color(customization.navigationElementAppbarBarColor, Color.WHITE)
    val navBarTextColor get() = color(customization.navigationElementTitleTextColor, Color.BLACK)
    val buttonColor get() = color(customization.navigationElementButtonFillColor, accentColor)
    val buttonTextColor get() = color(customization.navigationElementButtonTextColor, Color.WHITE)
    /**
     * With no profile colour, tabs and buttons follow the main config's accent, so the two stay in
     * step.
     */
    val tabSelectedColor get() = color(customization.navigationElementTabIconBar, accentColor)
    val stickyAdBgColor get() = color(customization.navigationElementFABColor, Color.WHITE)

    val sectionBackgroundColor get() = color(customization.sectionMenuBackgroundColor, Color.WHITE)
    val sectionTextColor get() = color(customization.sectionMenuTextColor, Color.BLACK)
    val sectionHeaderColor get() = color(customization.sectionHeaderTextColor, Color.BLACK)
    val sectionCellBackgroundColor get() = color(customization.sectionCellFillColor, Color.WHITE)
    /**
     * Zero, which is Color.TRANSPARENT, counts as unset and gives gray.
     */
    val sectionIndicatorColor get() = customization.sectionIndicatorColor.takeIf { it != 0 } ?: Color.GRAY

    val articleBackgroundColor get() = color(customization.articleDetailBackgroundColor, Color.WHITE)
    val articleTextColor get() = color(customization.articleDetailPrimaryColor, Color.BLACK)
    /**
     * Any other value, the empty string included, means the default font.
     */
    val isArticleSerifFont get() = customization.articleDetailFontStyle.equals("serif", ignoreCase = true)

    val collectionBgColor get() = color(customization.collectionsBackgroundColor, Color.BLACK)
    val collectionCaptionTextColor get() = color(customization.collectionsTextColor, Color.WHITE)
    val collectionCellFillColor get() = color(customization.collectionsCellFillColor, Color.DKGRAY)
    val collectionCellStrokeColor get() = color(customization.collectionsCellStrokeColor, Color.GRAY)

    val blockAccentColor get() = color(customization.blockCardAccentColor, accentColor)
    val blockSecondaryColor get() = color(customization.blockCardSecondaryColor, Color.GRAY)
    /**
     * Returned as stored, with no fallback to the main config's default image.
     */
    val blockDefaultImage: String get() = customization.blockCardDefaultImage

    /** Card sources show unless source_appearance is 1. */
    val blockSourceVisibility get() = if (customization.blockCardSourceAppearance == 1) View.GONE else View.VISIBLE

    /**
     * Read straight from the parsed profile, like the analytics ids below.
     */
    val isLoginDisabled get() = customization.disableLogin

    /**
     * The analytics and consent ids are passed through unchanged, with no defaults.
     */
    val chartBeatId: String get() = customization.chartbeatAccountId
    val chartBeatDomain: String get() = customization.chartbeatDomain
    val customerIOSiteId: String get() = customization.customerIoSiteId
    val customerIOApiKey: String get() = customization.customerIoAndroidApiKey
    val osanoConfigId: String get() = customization.osanoConfigurationId
    val osanoCustomerId: String get() = customization.osanoCustomerId
    val osanoDomain: String get() = customization.osanoDomain
    val redFastAppId: String get() = customization.redfastAppId

    /**
     * Each switch reads one parsed flag and has no main config fallback.
     */
    fun enableChartBeatAnalytics(): Boolean = customization.enableChartbeat
    fun enableCustomerIO(): Boolean = customization.enableCustomerIo
    fun enableOsano(): Boolean = customization.enableOsano
    fun enableRedFast(): Boolean = customization.enableRedfast
    fun hideEEditionPrintShare(): Boolean = customization.hidePrintShare
    fun showNativeNewsletter(): Boolean = customization.newsletterSignups

    /** Dark status bar icons. */
    fun showDarkStatusBar(): Boolean = customization.statusBarTextLightOrDark

    /** The favourites slider's default; the field is read from "enable_section_slider". */
    fun showSectionSlider(): Boolean = customization.enableSectionSlider

    /** A card's date: the date itself when timestamp_setting is 1, else the time since it. */
    fun formatBlockDate(context: Context, date: Date?): CharSequence = when {
        // A null date gives an empty string whatever the timestamp setting is.
        date == null -> ""
        // Uses the device's medium date format. Any other setting, 0 included, falls to the
        // relative form, which rounds to at least minutes: a date 90 minutes old reads as 1 hour
        // ago.
        customization.blockCardTimestampSetting == 1 -> DateFormat.getMediumDateFormat(context).format(date)
        else -> DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    }

    /** Shows the first enabled badge whose keyword the card carries; hides the view otherwise. */
    fun setBadgeIfNeeded(view: ImageView, card: Card) {
        // Badges are tried in config order, so a card matching two enabled badges gets the earlier
        // one. Keyword comparison ignores case.
        val badge = customization.cardBadges.firstOrNull { badge ->
            badge.enabled && card.keywordsList.any { it.equals(badge.keyword, ignoreCase = true) }
        }
        if (badge == null) {
            view.visibility = View.GONE
        } else {
            // Prefers the badge's url and uses image only when url is empty.
            view.loadImage(badge.url.ifEmpty { badge.image }, hideView = true)
        }
    }

    /**
     * Tints the existing background rather than replacing it, so the button keeps its drawable's
     * shape.
     */
    fun setSelectedColors(button: TextView) {
        button.backgroundTintList = ColorStateList.valueOf(buttonColor)
        button.setTextColor(buttonTextColor)
    }

    /**
     * Only the background tint changes; the text colour is left as it is.
     */
    fun setOutlineColors(view: View) {
        view.backgroundTintList = ColorStateList.valueOf(buttonColor)
    }
}
