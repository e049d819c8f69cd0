package com.callavia.android.electiondetail

data class ElectionStats(
    val uuid: String,
    val type: String,
    val title: String,
    val description: String,
    val previewUrl: String,
    val previewWidth: Int,
    val previewHeight: Int
) {
    val isVerticalPreview: Boolean get() = previewHeight > previewWidth
}
