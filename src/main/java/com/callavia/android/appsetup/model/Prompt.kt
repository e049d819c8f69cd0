/*
 * Plain data: counts and day numbers, display texts, a never-button switch, a simple-mode flag and
 * separate review and feedback texts; Type tells a review prompt from an upgrade one.
 */
package com.callavia.android.appsetup.model

/**
 * A review or upgrade prompt from the profile config.
 */
data class Prompt(
    val type: Type,
    val id: String,
    val actionsOccurs: Int,
    val daysAfterInstall: Int,
    val title: String,
    val description: String,
    val hasNeverButton: Boolean,
    val testFlightLink: String,
    val simpleMode: Boolean,
    val daysAfterLater: Int,
    val reviewTitle: String,
    val reviewDescription: String,
    val feedbackTitle: String,
    val feedbackDescription: String
) {
    enum class Type { REVIEW, UPGRADE }
}
