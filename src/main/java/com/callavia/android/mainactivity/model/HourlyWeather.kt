/*
 * One hour's forecast at a Long timestamp: temperature and feels-like as integers, the other
 * readings as strings, with an icon code.
 */
package com.callavia.android.mainactivity.model

data class HourlyWeather(
    val state: String,
    val timestamp: Long,
    val temperature: Int,
    val feelsLike: Int,
    val conditions: String,
    val precipChance: String,
    val humidity: String,
    val windSpeed: String,
    val uvIndex: String,
    val iconCode: String
)
