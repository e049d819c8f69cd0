/*
 * A weather alert with its headline, bulletin, urgency, type, area name, and start and end times,
 * all kept as strings.
 */
package com.callavia.android.mainactivity.model

data class WeatherAlert(
    val headline: String,
    val bulletin: String,
    val urgency: String,
    val type: String,
    val geographicName: String,
    val startTime: String,
    val endTime: String
)
