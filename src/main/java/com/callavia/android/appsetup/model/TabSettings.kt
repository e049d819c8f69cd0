/*
 * Plain data for one tab: title, type, URL, section id and icon.
 */
package com.callavia.android.appsetup.model

data class TabSettings(
    val title: String,
    val type: String,
    val url: String,
    val sectionId: String,
    val icon: String
)
