/*
 * Reads the navigation part of the stored profile config: the onboarding and reader switches, tab
 * checks, the remember-me default and the texts of the notification, topics, weather and
 * subscription screens. Each accessor goes through StoredConfig, so values follow the latest
 * stored string. For remember-me, "1" or "TRUE" gives true, "0" gives false and "" gives null.
 */
package com.callavia.android.appsetup.config

import com.callavia.android.appsetup.model.Navigation
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.network.parseNavigation

/**
 * Tabs and onboarding texts from the profile config. An empty text leaves the screen's own.
 */
object NavigationConfig {
    /**
     * Parsed with parseNavigation from the same profile string the other config objects use.
     */
    private val stored = StoredConfig(Prefs::getProfileConfig, ::parseNavigation)
    private val navigation: Navigation
        get() = stored.get()

    fun showOnBoarding(): Boolean = navigation.enableOnboarding

    fun showReaderExperience(): Boolean = navigation.readerAppearance

    /**
     * Compares type exactly, case included; an empty tab list gives false.
     */
    fun tabExists(type: String): Boolean = navigation.tabSettings.any { it.type == type }

    /**
     * The remember-me setting (parsed into loginRememberMe from "remember_me"): null when
     * unset, else whether the box starts checked.
     */
    val rememberMe: Boolean?
        get() = navigation.loginRememberMe.takeIf { it.isNotEmpty() }
            ?.let { it == "1" || it.equals("true", ignoreCase = true) }

    /**
     * Cover image URLs are nullable, while the texts are always non-null strings.
     */
    val notificationImageUrl: String?
        get() = navigation.notificationCoverImage
    val notificationHeaderTitle: String
        get() = navigation.notificationHeaderTitle
    val notificationHeaderDescription: String
        get() = navigation.notificationHeaderDescription
    val notificationCtrTitle: String
        get() = navigation.notificationCtrTitle
    val notificationCtrSubtitle: String
        get() = navigation.notificationCtrSubtitle
    /**
     * Reads the register-button text field, as do the topics and weather button getters.
     */
    val notificationButtonText: String
        get() = navigation.notificationRegisterButtonText

    val topicsImageUrl: String?
        get() = navigation.topicsCoverImage
    val topicsHeaderTitle: String
        get() = navigation.topicsHeaderTitle
    val topicsHeaderDescription: String
        get() = navigation.topicsHeaderDescription
    val topicsCtrTitle: String
        get() = navigation.topicsCtrTitle
    val topicsCtrSubtitle: String
        get() = navigation.topicsCtrSubtitle
    val topicsButtonText: String
        get() = navigation.topicsRegisterButtonText

    /**
     * The weather set mirrors the notification and topics sets, but as functions rather than
     * properties.
     */
    fun getWeatherUrl(): String? = navigation.weatherCoverImage
    fun getWeatherHeaderTitle(): String = navigation.weatherHeaderTitle
    fun getWeatherHeaderDescription(): String = navigation.weatherHeaderDescription
    fun getWeatherCtrTitle(): String = navigation.weatherCtrTitle
    fun getWeatherCtrSubtitle(): String = navigation.weatherCtrSubtitle
    fun getWeatherButtonText(): String = navigation.weatherRegisterButtonText

    /** Offers shown as a grid of squares rather than a list. */
    val isSubscriptionSquareStyle: Boolean
        get() = navigation.subscriptionOfferPageStyle.equals("square", ignoreCase = true)

    fun getSubscriptionImageUrl(): String? = navigation.subscriptionCoverImage
    fun getSubscriptionTitle(): String = navigation.subscriptionTitle
    /**
     * The subtitle comes from the subscriptionDescription field.
     */
    fun getSubscriptionSubtitle(): String = navigation.subscriptionDescription
    fun getSubscriptionDetailsTitle(): String = navigation.subscriptionDetailsTitle
    fun getSubscriptionDetailsSubtitle(): String = navigation.subscriptionDetailsDescription
    fun getSubscriptionDisclaimer(): String = navigation.subscriptionDisclaimer
}
