/*
 * A scheduled live video: its title, key, video URL, and begin and end strings.
 */
package com.callavia.android.appsetup.model

data class LiveSchedule(
    val end: String,
    val title: String,
    val begin: String,
    val key: String,
    val videoUrl: String
)
