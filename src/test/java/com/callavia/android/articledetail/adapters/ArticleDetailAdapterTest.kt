/*
 * Checks that every row type the stub's assets produce is bound by the expected view holder, in
 * both the plain and the dynamic article adapter. It also checks that the image collection adapter
 * resets the folded state of a recycled row. The first test stores the stub profile, opens five
 * assets, lays out every row and compares holder class names with the tables built by holders. At
 * the end it requires every listed type to have been met, so the tables cannot keep entries that
 * no asset exercises.
 */
package com.callavia.android.articledetail.adapters

import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.*
import com.callavia.android.articledetail.model.Article
import com.callavia.android.db.Prefs
import com.callavia.android.waitUntil
import java.net.URL
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ArticleDetailAdapterTest {
    // Each "; " group is a holder name followed by the row types it serves, turned into a map from
    // type to holder: "ArticleQuoteViewHolder quote" gives "quote" to "ArticleQuoteViewHolder". A
    // type repeated in a later group replaces the earlier entry.
    private fun holders(spec: String) =
        spec.split("; ").flatMap { it.split(" ").let { w -> w.drop(1).map { t -> t to w[0] } } }.toMap()

    private val plain = holders(
        "BannerViewHolder Ads; CIOBannerViewHolder cio_banner; ArticleHeaderViewHolder article_header; " +
            "ArticleTextViewHolder text html para list; ArticleQuoteViewHolder quote; ArticleImageViewHolder image; " +
            "ArticleCollectionThumbHolder collection_summary_thumb; ArticleRelatedContentViewHolder related_content; " +
            "ArticleImageCollectionHolder image_collection; ArticleNotificationsViewHolder notification_prompt; " +
            "ArticleWebViewHolder html_table footer twitter youtube html_id; ArticleRelatedViewHolder related relcontent; " +
            "ArticleAssetBoxHolder collection_summary article pdf link poll table; ArticleChildViewHolder video audio; " +
            "ArticleSliderViewHolder article_children collection; ArticleAuthorsViewHolder authors"
    )
    // The dynamic adapter uses other holders for some types, such as para, so it has its own
    // table.
    private val dynamic = holders(
        "ArticleCollectionNoneHolder none; ArticleCollectionPagingGalleryViewPagerHolder paging_gallery; " +
            "ArticleCollectionPagingGalleryHolder vertical_gallery; " +
            "ArticleVerticalGalleryDynamicHeaderViewHolder article_vertical_gallery_dynamic_header; " +
            "ArticleDynamicHeaderViewHolder article_dynamic_header; ArticleCollectionSeriesArticleHolder series_article timeline_article; " +
            "ArticleCollectionSeriesImageHolder series_image timeline_image; ArticleCollectionSeriesShortHolder series_short timeline_short; " +
            "ArticleCollectionSeriesRefreshHolder series_update_time; ArticleCollectionSeriesLoadMoreHolder series_load_more; " +
            "BannerViewHolder Ads; ArticleDynamicTextViewHolder para; ArticleChildViewHolder series_video audio; " +
            "ArticleRelatedContentViewHolder related_content"
    )

    @Test
    fun everyStubRowTypeGetsItsHolder() {
        TestServer.use()
        // The profile is stored the same way setup stores it, so the rows follow the stub profile.
        Prefs.setProfileConfig(URL(TestServer.baseUrl + "app/profile").readText())
        val expected = mapOf("ArticleDetailAdapter" to plain, "ArticleDetailDynamicAdapter" to dynamic)
        val seen = expected.mapValues { mutableSetOf<String?>() }
        // Between them, these assets produce rows for both adapters.
        for (id in listOf("article-1", "article-2", "article-7", "gallery-1", "collection-1")) {
            val reader = reader(id)
            val rows = reader.model.articleContents.value!!
            val adapter = reader.binding.rvContent.adapter!!
            // The adapter's class picks which table applies; any other adapter class fails at
            // expected[kind]!!.
            val kind = adapter.javaClass.simpleName
            // The adapter may receive the rows after the model has them, so the test waits for the
            // counts to match before laying out.
            waitUntil { adapter.itemCount == rows.size }
            rows.forEachIndexed { i, row ->
                val holder = reader.holderAt(i)
                // A row type missing from the table expects null and so fails against any holder;
                // the message names the asset and the row.
                assertEquals("$id $i", expected[kind]!![row.assetType!!], holder?.javaClass?.simpleName)
                seen[kind]!! += row.assetType
                // A collection's plain rows take its text colour, readable on its dark ground.
                if (id == "collection-1" && row.assetType == "none") assertEquals(
                    CustomizationConfig.collectionCaptionTextColor,
                    holder!!.itemView.findViewById<TextView>(R.id.tvTitle).currentTextColor
                )
            }
        }
        // Unlisted types already failed above, so equality here means no listed type went unseen.
        assertEquals(expected.mapValues { it.value.keys }, seen)
    }

    @Test
    fun aRecycledImageRowStartsWithItsInfoFolded() {
        // Two items with different bylines; no click callback is needed, so it is left empty.
        val adapter = ImageCollectionAdapter { }.apply { addItems(listOf(Article(id = "a", byline = "One"), Article(id = "b", byline = "Two"))) }
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 1) as ImageCollectionAdapter.ImageViewHolder
        val views = holder.binding.run { listOf(vPlaceholder, tvContent, tvByline, ivInfo) }
        // After row 0 is bound and its info is opened, the placeholder, content and byline show
        // and the info icon hides.
        adapter.bindViewHolder(holder, 0)
        holder.binding.ivInfo.performClick()
        assertEquals(listOf(true, true, true, false), views.map { it.isVisible })
        // Rebinding the same holder to another row must fold it again rather than keep row 0's
        // open state.
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf(false, false, false, true), views.map { it.isVisible })
    }
}
