package com.callavia.android.appsetup.model

/**
 * A push topic; [sections] holds topic paths such as "news" and "news/local".
 */
data class NotificationTopic(
    val id: String,
    val label: String,
    val description: String,
    val userSegment: Int,
    val sections: Set<String>
)
