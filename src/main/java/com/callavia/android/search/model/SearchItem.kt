/*
 * Holds one search result as the strings a list row shows and opens.
 */
package com.callavia.android.search.model

data class SearchItem(
    val id: String,
    val title: String,
    val assetType: String,
    val startTime: String,
    val url: String,
    val summary: String,
    val updateTime: String,
    val previewUrl: String
)
