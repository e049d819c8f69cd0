package com.callavia.android.eedition.model

/** One page of an edition; [page] is its printed page number. */
data class PageModel(
    val id: String,
    val page: String,
    val sections: List<String>,
    val preview: String,
    val url: String
)
