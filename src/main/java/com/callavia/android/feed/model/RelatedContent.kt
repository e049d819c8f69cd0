package com.callavia.android.feed.model

data class RelatedContent(val title: String, val url: String, val mediaType: String)
