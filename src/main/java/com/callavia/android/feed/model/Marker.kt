package com.callavia.android.feed.model

data class Marker(
    val resource_url: String,
    val resource_update_time: String,
    val asset_id: String,
    val videoProvider: String,
    val duration: Int,
    val seconds: Int,
    val assetTitle: String,
    val assetSummary: String,
    val previewUrl: String
)
