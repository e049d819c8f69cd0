package com.callavia.android.articledetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.AppController
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.model.Content
import com.callavia.android.db.Prefs
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.isNagPaywall
import com.callavia.android.utilities.network.apiGet
import com.callavia.android.utilities.network.parseArticle
import com.callavia.android.utilities.network.parseArticleContent
import com.callavia.android.utilities.network.parseMonetization
import com.callavia.android.utilities.verifyArticle
import com.callavia.bloxsdk.AccessControl
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Loads an article and the assets its rows name, and turns it into the rows of the article
 * adapters: one row per entry of the article's "content", named by the entry's type (a string
 * entry is a `para`), showing the assets that the entry's `properties.asset_id`, `items` (but for
 * a `list`) and `relationships.child` name (a series entry that names none shows its own title and
 * content). A row `article_header` comes first, unless the content
 * starts with `article_dynamic_header`, and `article_dynamic_header` is put first for a collection
 * in mode "dynamic" (the dynamic adapter's rows). A video or audio article gets its player row;
 * its video and audio children that no row shows get one each. In a dynamic collection the rows
 * after a `series_load_more` row wait for [loadMore]. `cio_banner` ends a plain article when
 * Customer.io is on, and `Ads` rows go in per the article ad interval.
 */
class ArticleDetailViewModel : ViewModel() {
    private val _article = MutableLiveData<Article>()
    val article: LiveData<Article> = _article
    private val _articleContents = MutableLiveData<List<ArticleContents>>()
    val articleContents: LiveData<List<ArticleContents>> = _articleContents
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage
    private val _textSize = MutableLiveData(Prefs.getFontValue(15))
    /** The body text size; the rows follow it. */
    val textSize: LiveData<Int> = _textSize

    private var children: Map<String, Article> = emptyMap()
    /** How many pages of a dynamic collection (each ended by a `series_load_more` row) are shown. */
    private var pages = 1

    fun loadArticle(id: String) {
        _isLoading.value = true
        viewModelScope.launch {
            try {
                val loaded = parseArticle(apiGet("assets/$id"))
                children = loadChildren(loaded)
                pages = 1
                if (AccessControl.rules == null) AccessControl.loadRules()
                _article.value = loaded
                _articleContents.value = buildRows(loaded)
            } catch (e: Exception) {
                _errorMessage.value = AppController.appContext.getString(R.string.article_load_error)
            }
            _isLoading.value = false
        }
    }

    /** Loads the article shown again, e.g. to see a series' new entries. */
    fun refresh() {
        _article.value?.let { loadArticle(it.id) }
    }

    /** Shows the next page of a dynamic collection. */
    fun loadMore() {
        val current = _article.value ?: return
        pages++
        _articleContents.value = buildRows(current)
    }

    fun consumeError() {
        _errorMessage.value = null
    }

    fun updateTextSize(size: Int) {
        _textSize.value = size
    }

    /** Every asset the article's content or children name, loaded by id; one that fails is left out. */
    private suspend fun loadChildren(article: Article): Map<String, Article> {
        val ids = (contentEntries(article).flatMap { assetIds(it, article) } + article.children.map { it.id }).distinct()
        return ids.map { id ->
            viewModelScope.async {
                try {
                    parseArticle(apiGet("assets/$id"))
                } catch (e: Exception) {
                    null
                }
            }
        }.awaitAll().filterNotNull().associateBy { it.id }
    }

    private fun buildRows(article: Article): List<ArticleContents> {
        val entries = contentEntries(article)
        val dynamic = entries.firstOrNull()?.type == "article_dynamic_header" || article.collection_mode == "dynamic"
        val rows = mutableListOf<ArticleContents>()
        if (entries.firstOrNull()?.type != "article_dynamic_header") {
            rows += ArticleContents(if (dynamic) "article_dynamic_header" else "article_header", article.id, articles = listOf(article))
        }
        if (article.type == "video" || article.type == "audio") {
            rows += ArticleContents(article.type, article.id + "_media", articles = listOf(article))
        }
        entries.forEachIndexed { index, entry ->
            val type = entry.type.ifEmpty { entry.assetType }.ifEmpty { "text" }
            val assets = assetIds(entry, article).mapNotNull { children[it] }
            // A series entry written out in the content is shown as an asset of its own.
            val shown = if (assets.isEmpty() && type in SERIES_TYPES) listOf(entry.asArticle()) else assets
            rows += ArticleContents(type, entry.assetId.ifEmpty { "${article.id}_$index" }, entry, shown)
        }
        val inRows = rows.flatMap { row -> row.articles.map { it.id } }.toSet()
        article.children.filter { (it.assetType == "video" || it.assetType == "audio") && it.id !in inRows }.forEach { child ->
            children[child.id]?.let { rows += ArticleContents(child.assetType, child.id, articles = listOf(it)) }
        }
        if (!dynamic && CustomizationConfig.enableCustomerIO()) rows += ArticleContents("cio_banner", article.id + "_cio")

        // The rows up to this page's load-more row; the load-more rows of earlier pages are gone.
        val end = rows.indices.filter { rows[it].assetType == "series_load_more" }.getOrNull(pages - 1)
        val visible = rows.filterIndexed { index, row ->
            if (row.assetType == "series_load_more") index == end else end == null || index < end
        }

        val result = article.verifyArticle()
        // Past the paywall only the header and the first row are given.
        if (!result.access && !isNagPaywall(result)) return visible.take(2)
        return insertAds(visible, adInterval(article), if (dynamic) SERIES_TYPES else TEXT_TYPES)
    }

    /** The assets an entry names; a list's items are its text. */
    private fun assetIds(entry: Content, article: Article): List<String> =
        (listOf(entry.assetId) + entry.childIds + (if (entry.type == "list") emptyList() else entry.items))
            .filter { it.isNotEmpty() && it != article.id }

    private fun Content.asArticle() = Article(
        id = assetId, type = assetType, title = title, content = JsonPrimitive(content),
        resource_url = resourceUrl.ifEmpty { url }, previewUrl = url
    )

    /** The entries of the article's "content": a string is one text entry, an array's strings are paragraphs. */
    private fun contentEntries(article: Article): List<Content> = when (val content = article.content) {
        is JsonPrimitive -> listOf(Content(type = "text", content = content.asString))
        is JsonArray -> content.mapNotNull {
            when (it) {
                is JsonPrimitive -> Content(type = "para", content = it.asString)
                is JsonObject -> parseArticleContent(it)
                else -> null
            }
        }
        else -> emptyList()
    }

    /** The inline ad interval: that of the first override whose keywords or sections (any case) the article has, else the default. */
    private fun adInterval(article: Article): Int {
        if (UserProfile.isAdsFreeExperience) return 0
        val monetization = parseMonetization(Prefs.getProfileConfig())
        if (!monetization.enableArticleAds) return 0
        val override = monetization.articleAdUnitOverrides.firstOrNull { override ->
            override.interval > 0 && (override.keywords.csv().any { k -> article.keywords.any { it.equals(k, true) } } ||
                    override.sections.csv().any { s -> article.sections.any { it.equals(s, true) } })
        }
        return override?.interval ?: monetization.articleInlineAdInterval
    }

    private fun String.csv() = split(",").map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        private val TEXT_TYPES = setOf("text", "para", "html")
        private val SERIES_TYPES = setOf(
            "series_article", "series_image", "series_short", "timeline_article", "timeline_image", "timeline_short", "none"
        )

        /** Puts an `Ads` row after every [interval] rows of [counted] types that another row follows. */
        fun insertAds(rows: List<ArticleContents>, interval: Int, counted: Set<String>): List<ArticleContents> {
            if (interval <= 0) return rows
            val result = mutableListOf<ArticleContents>()
            var count = 0
            rows.forEachIndexed { index, row ->
                result += row
                if (row.assetType in counted && ++count % interval == 0 && index < rows.size - 1) {
                    result += ArticleContents("Ads", "ad_$index")
                }
            }
            return result
        }
    }
}
