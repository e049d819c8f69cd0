/*
 * Live stream settings: schedule and stream URLs, banner texts and image, player and indicator
 * switches, colour strings and an ad unit for an active stream.
 */
package com.callavia.android.appsetup.model

data class LiveStreamSettings(
    val liveScheduleUrl: String,
    val streamUrl: String,
    val bannerTextTitle: String,
    val bannerTextDescription: String,
    val bannerImageBackground: String,
    val enablePlayer: Boolean,
    val enableAutoplay: Boolean,
    val showLiveIndicator: Boolean,
    val backgroundColor: String,
    val textColor: String,
    val accentColor: String,
    val accentTextColor: String,
    val activeLiveStreamVastAdUnit: String
)
