/*
 * Plain weather settings: enable and disable switches, a zip code, nav icon, menu item and slugs.
 */
package com.callavia.android.appsetup.model

data class WeatherSettings(
    val enableWeather: Boolean,
    val disableWeather: Boolean,
    val weatherZipcode: String,
    val weatherNavIcon: Boolean,
    val weatherMenuItem: String,
    val weatherSlug: String,
    val weatherSlugSection: String
)
