package com.callavia.android.appsetup.model

/**
 * A badge shown on cards that carry [keyword].
 */
data class CardBadge(
    val id: String,
    val image: String,
    val title: String,
    val enabled: Boolean,
    val keyword: String,
    val description: String,
    val url: String
)
