/*
 * Opens the article reader against the stub server and checks what it shows and keeps. Text size
 * and bookmark state must carry over into the next reader. Stepping through a block of assets must
 * update the count label and arrows. Ad rows must fall at the right places and load the right
 * unit. The top-level helpers are shared with the adapter tests: reader starts a reader and waits
 * until its model has loaded the requested id, and holderAt forces the list to lay out one row so
 * its holder can be inspected.
 */
package com.callavia.android.articledetail

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.*
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.*
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.openAsset
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

val ArticleDetailActivity.model get() = ViewModelProvider(this)[ArticleDetailViewModel::class.java]

fun ArticleDetailActivity.waitFor(id: String) =
    assertTrue(waitUntil { model.article.value?.id == id && model.isLoading.value == false })

/**
 * block lists the asset ids that the previous and next arrows walk through.
 */
fun reader(id: String, block: List<String> = emptyList()): ArticleDetailActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity::class.java)
        .putExtra(ArticleDetailActivity.ARTICLE_ID, id).putStringArrayListExtra(ArticleDetailActivity.BLOCK_ASSETS, ArrayList(block))
    return Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get().also { it.waitFor(id) }
}

/**
 * Scrolls row i to the top, then measures and lays out at 1080 by 1 shl 20 (1,048,576) pixels, so
 * row i and the rows below it get bound holders; the result is null when row i has no holder.
 */
fun ArticleDetailActivity.holderAt(i: Int) = binding.rvContent.run {
    (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, 0)
    measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1 shl 20, EXACTLY))
    layout(0, 0, 1080, 1 shl 20)
    findViewHolderForAdapterPosition(i)
}

@RunWith(RobolectricTestRunner::class)
class ArticleDetailActivityTest {
    /**
     * Row 1 holds the body text.
     */
    private fun ArticleDetailActivity.body() = holderAt(1)!!.itemView.findViewById<TextView>(R.id.tvText)

    @Test
    fun readerRendersKeepsBookmarkAndSizeAndWalksTheBlock() {
        TestServer.use()
        // Opening an "article" asset starts the reader, which nextActivity then builds.
        openAsset(RuntimeEnvironment.getApplication(), "article-1", "article", "link", "")
        val first = nextActivity() as ArticleDetailActivity
        first.waitFor("article-1")
        val size = first.body().textSize
        first.binding.tvTextSize.performClick()
        assertTrue(first.body().textSize > size)
        first.binding.ivBookmark.performClick()
        assertTrue(DbUtil.isBookmarked("article-1"))

        // A fresh reader for the same article must show the size and bookmark chosen in the first
        // one.
        val again = reader("article-1")
        assertEquals(first.body().textSize, again.body().textSize)
        assertEquals(R.drawable.bookmark_fill, shadowOf(again.binding.ivBookmark.drawable).createdFromResId)
        again.binding.ivBookmark.performClick()
        assertFalse(DbUtil.isBookmarked("article-1"))

        // article-3 is the second of three entries in the block, so the count starts at 2/3.
        val walk = reader("article-3", listOf("article-1", "article-3", "gallery-1"))
        fun step(button: View, id: String, count: String) {
            button.performClick()
            walk.waitFor(id)
            assertEquals(count, walk.binding.tvCount.text.toString())
        }
        step(walk.binding.ivNext, "gallery-1", "3/3")
        // At the last entry the next arrow hides; walking back, the previous arrow hides at the
        // first entry.
        assertFalse(walk.binding.ivNext.isVisible)
        step(walk.binding.ivPrevious, "article-3", "2/3")
        step(walk.binding.ivPrevious, "article-1", "1/3")
        assertFalse(walk.binding.ivPrevious.isVisible)
    }

    /** The Ads rows of [id] at interval 2 with [override], and their units. */
    private fun ads(id: String, override: String): Pair<List<Int>, Set<String>> {
        Prefs.setProfileConfig("""{"monetization":{"article_page_ads":{"enable_settings":1,"inline_article_ad_unit":"/def",
            "inline_article_interval":2,"ad_unit_overrides":[$override]}}}""")
        // Clearing the log leaves only this reader's ad loads.
        ShadowLog.clear()
        val reader = reader(id)
        val types = reader.model.articleContents.value!!.map { it.assetType }
        // Laying out each Ads row binds it, which starts its ad load; a load that gets no ad logs
        // "no fill for" plus its unit, so the prefix is stripped to leave unit names.
        val ads = types.indices.filter { types[it] == "Ads" }.onEach { reader.holderAt(it) }
        return ads to ShadowLog.getLogsForTag("AdLoader").map { it.msg.removePrefix("no fill for ") }.toSet()
    }

    @Test
    fun adRowsFollowTheIntervalAndMatchingOverride() {
        TestServer.use()
        // "sports" does not match article-1, so the default interval 2 gives a single ad row, at
        // 3, with the default unit.
        assertEquals(listOf(3) to setOf("/def"), ads("article-1", """{"keywords":"sports","interval":1,"inline_ad_unit":"/sp"}"""))
        // A matching keyword swaps in the override's interval 1, which places more ad rows, and
        // its unit.
        assertEquals(listOf(2, 4, 8) to setOf("/kw"), ads("article-1", """{"keywords":"x, City","interval":1,"inline_ad_unit":"/kw"}"""))
        // A section match applies in the collection reader too, here with interval 3.
        assertEquals(listOf(4, 10) to setOf("/sec"), ads("collection-1", """{"sections":"News","interval":3,"inline_ad_unit":"/sec"}"""))
    }
}
