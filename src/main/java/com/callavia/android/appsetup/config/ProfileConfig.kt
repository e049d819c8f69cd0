/*
 * Serves profile page links, subscription offers, notification topics, prompts, weather and
 * experiment switches from the stored profile config. Each group has its own StoredConfig and
 * parser, so a changed string is parsed once per group, on that group's next use. Page labels and
 * links fall back to the main config through AppConfig.
 */
package com.callavia.android.appsetup.config

import android.widget.ImageView
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.appsetup.model.Prompt
import com.callavia.android.db.Prefs
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.parseNotificationTopics
import com.callavia.android.utilities.network.parseOffers
import com.callavia.android.utilities.network.parsePrivacyConfig
import com.callavia.android.utilities.network.parsePrompts
import com.callavia.android.utilities.network.parseSiteExperiments
import com.callavia.android.utilities.network.parseWeatherSettings

/**
 * Profile pages, products, prompts and switches from the profile config. Each page label and link
 * falls back to the main config's when the profile leaves it empty.
 */
object ProfileConfig {
    /**
     * Each holder keeps its own cached parse, so reading privacy values never reparses offers or
     * prompts.
     */
    private val privacy = StoredConfig(Prefs::getProfileConfig, ::parsePrivacyConfig)
    private val experiments = StoredConfig(Prefs::getProfileConfig, ::parseSiteExperiments)
    private val weather = StoredConfig(Prefs::getProfileConfig, ::parseWeatherSettings)
    private val offers = StoredConfig(Prefs::getProfileConfig, ::parseOffers)
    private val prompts = StoredConfig(Prefs::getProfileConfig, ::parsePrompts)
    /**
     * The topics sit under the "notification_topics" array, so the JSON is opened and that array
     * taken out before parsing.
     */
    private val notifications = StoredConfig(Prefs::getProfileConfig) {
        parseNotificationTopics(getJsonArray(getJsonFromString(it), "notification_topics"))
    }

    /**
     * An empty profile value takes the main config's. For example, an empty privacyPolicyTitle
     * gives AppConfig's privacyPolicyText.
     */
    val privacyPolicyLabel: String
        get() = privacy.get().privacyPolicyTitle.ifEmpty { AppConfig.config.privacyPolicyText }
    val privacyPolicyUrl: String
        get() = privacy.get().privacyPolicyLink.ifEmpty { AppConfig.config.privacyPolicyLink }
    val termsOfUseLabel: String
        get() = privacy.get().termsConditionsTitle.ifEmpty { AppConfig.config.termsConditionsText }
    val termsOfUseUrl: String
        get() = privacy.get().termsConditionsLink.ifEmpty { AppConfig.config.termsConditionsLink }
    val aboutUsLabel: String
        get() = privacy.get().aboutUsTitle.ifEmpty { AppConfig.config.aboutText }
    val aboutUsUrl: String
        get() = privacy.get().aboutUsLink.ifEmpty { AppConfig.config.aboutLink }
    /**
     * This label has no main config fallback and is returned as stored.
     */
    val contactUsLabel: String
        get() = privacy.get().contactUsTitle
    val contactUsEmail: String
        get() = privacy.get().contactUsEmail.ifEmpty { AppConfig.config.feedbackEmail }

    /**
     * Taken from the weather settings parse, separate from the main config's weather fields.
     */
    val isWeatherDisabled: Boolean
        get() = weather.get().disableWeather

    /** The subscription offers on sale. */
    val subscribeProducts: List<Offer>
        get() = offers.get()

    /** The topics a device may get push notifications for. */
    val notificationTopics: List<NotificationTopic>
        get() = notifications.get()

    /** The enabled upgrade prompt, or null. */
    val upgradeRequiredPrompt: Prompt?
        get() = prompts.get().firstOrNull { it.type == Prompt.Type.UPGRADE }

    /**
     * Experiment flags are read as raw parsed booleans, named as in the config.
     */
    fun showRequestLoginLinkButton(): Boolean = experiments.get().native_show_request_login_btn

    fun useNativeAndroidEeditionDrawing(): Boolean = experiments.get().native_android_eedition_drawing

    /** Shows the app's logo (its launcher icon) in a screen's header. */
    fun loadHeader(imageView: ImageView) {
        // Uses the launcher icon from the package manager and reads no config.
        val context = imageView.context
        imageView.setImageDrawable(context.applicationInfo.loadIcon(context.packageManager))
    }
}
