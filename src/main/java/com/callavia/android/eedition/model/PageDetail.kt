package com.callavia.android.eedition.model

data class PageDetail(
    val uuid: String,
    val title: String,
    val image: String,
    val pdf: String,
    val height: Int,
    val width: Int,
    val segments: List<Segment>,
    val assets: List<PageAsset>
) {
    val imageUrl: String get() = image
}
