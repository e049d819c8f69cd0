package com.callavia.android.articledetail.model

/**
 * One row of the article screen. [assetType] picks the row's view holder in the article adapters
 * and [assetId] identifies the row for diffing; [content] is the article part the row shows, and
 * [articles] the child assets of a slider or collection row.
 */
data class ArticleContents(
    val assetType: String?,
    val assetId: String = "",
    val content: Content = Content(),
    val articles: List<Article> = emptyList()
)
