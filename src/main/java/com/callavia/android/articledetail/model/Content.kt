package com.callavia.android.articledetail.model

/** One entry of an article's "content" array. */
data class Content(
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val format: String = "",
    val url: String = "",
    val items: List<String> = emptyList(),
    val childIds: List<String> = emptyList(),
    val assetType: String = "",
    val assetId: String = "",
    val resourceUrl: String = "",
    val subAssetType: String = "",
    val presentation: String = "",
    val html: String = "",
    val subtype: String = "",
    val remote_video_id: String = "",
    val hide_details: Boolean = false,
    val hide_headlines: Boolean = false,
    val relatedType: String = ""
)
