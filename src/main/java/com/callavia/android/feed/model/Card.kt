package com.callavia.android.feed.model

import com.callavia.android.appsetup.config.CustomizationConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A feed card. The constructor keeps the parser's names; [uuid], [source], [resourceUrl],
 * [keywords] and [date] are the same values under the names the screens use.
 */
data class Card(
    val title: String = "",
    val id: String = "",
    val type: String = "",
    val subtype: String = "",
    val icon: String = "",
    val section: String = "",
    val time: String = "",
    val url: String = "",
    val tags: String = "",
    val flags: String = "",
    val img: String = "",
    val imgPosition: String = "",
    val associated_uuid: String = "",
    val summary: String = "",
    val related: List<RelatedContent> = emptyList(),
    val children: List<RaceCandidate> = emptyList()
) {
    /** "banner" marks an ad card inserted into a block. */
    var styleDefinition: String = ""

    val uuid: String get() = id
    val source: String get() = section
    val resourceUrl: String get() = associated_uuid
    val keywords: String get() = tags
    val keywordsList: List<String> get() = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    val provider: String get() = subtype
    val flagColor: Int get() = CustomizationConfig.blockAccentColor
    val isBanner: Boolean get() = styleDefinition == "banner"

    /** The publication time, read as RFC 822 or ISO 8601; null when it is missing or unreadable. */
    val date: Date?
        get() = listOf("EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX").firstNotNullOfOrNull {
            try {
                SimpleDateFormat(it, Locale.US).parse(time)
            } catch (e: Exception) {
                null
            }
        }
}
