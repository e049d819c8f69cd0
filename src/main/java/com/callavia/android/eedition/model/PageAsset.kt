package com.callavia.android.eedition.model

import android.graphics.Bitmap

/** An article or image placed on a page; [id] is the uuid of the segment it belongs to. */
data class PageAsset(
    val uuid: String,
    val type: String,
    val url: String,
    val title: String,
    val byline: String
) {
    val id: String get() = uuid

    /** The asset's crop of the page image, once cut out. */
    var bitmap: Bitmap? = null
}
