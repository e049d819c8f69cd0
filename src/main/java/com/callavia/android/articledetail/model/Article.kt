/*
 * An asset as the API gives it: every field has a default so any may be missing, the body stays
 * raw JSON, and getters add camel-case aliases, type checks and the body flattened to one HTML
 * string.
 */
package com.callavia.android.articledetail.model

import com.callavia.android.search.model.Author
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class Article(
    var id: String = "",
    val title: String = "",
    val byline: String = "",
    var type: String = "",
    val url: String = "",
    val canonical_url: String = "",
    val startTime: String = "",
    val content: JsonElement? = null,
    val flags: List<String> = emptyList(),
    val summary: String = "",
    val source: String = "",
    val resource_url: String = "",
    val hide_headlines: Boolean = false,
    val hide_details: Boolean = false,
    val updateTime: String = "",
    val previewUrl: String = "",
    val video_type: String = "",
    val keywords: List<String> = emptyList(),
    val sections: List<String> = emptyList(),
    val children: List<Child> = emptyList(),
    val access: String = "",
    val authors: List<Author> = emptyList(),
    val collection_mode: String = "",
    val remote_video_id: String = "",
    val presentation: String = ""
) {
    /**
     * Only a child's id and asset type; ArticleDetailViewModel loads the full asset by that id.
     */
    data class Child(val id: String, val assetType: String)

    val resourceUrl: String get() = resource_url
    val hideHeadlines: Boolean get() = hide_headlines
    /**
     * GalleryPagesAdapter builds its ad pages with type "banner" and leaves them out of the image
     * count.
     */
    val isBannerAd: Boolean get() = type == "banner"
    val isImageCollection: Boolean get() = type == "collection" && presentation == "image_collection"
    /** A collection of any other presentation, mixing articles, images and media. */
    val isMixedMode: Boolean get() = type == "collection" && !isImageCollection

    /** The body as one HTML string: a string as is, an array's strings and "content" fields joined. */
    val contentAsHtml: String
        get() = when (val c = content) {
            is JsonPrimitive -> c.asString
            is JsonArray -> c.joinToString("") {
                // An object adds its "content" only when that is a primitive, so ["a", {"content":
                // "b"}, {"x": 1}] gives "ab"; nested arrays and nulls add nothing.
                when (it) {
                    is JsonPrimitive -> it.asString
                    is JsonObject -> (it.get("content") as? JsonPrimitive)?.asString ?: ""
                    else -> ""
                }
            }
            else -> ""
        }
}
