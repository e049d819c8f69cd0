/*
 * Shows an article's content blocks in a RecyclerView and picks a view holder for each block by
 * its asset type string. A list passed to addItems is diffed by the AsyncListDiffer, and its
 * currentList is what the count, view type and bind methods read. getItemViewType turns an asset
 * type into an integer through viewTypeMap, and onCreateViewHolder turns that integer back into
 * the name to choose a holder. onBindViewHolder binds ad slots with the article's ad unit and
 * keywords, and binds every other block with its item and the shared view model.
 */
package com.callavia.android.articledetail.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.ArticleChildViewHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionNoneHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionPagingGalleryHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionPagingGalleryViewPagerHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionSeriesArticleHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionSeriesImageHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionSeriesLoadMoreHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionSeriesRefreshHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionSeriesShortHolder
import com.callavia.android.articledetail.viewholders.ArticleContentViewHolder
import com.callavia.android.articledetail.viewholders.ArticleDynamicHeaderViewHolder
import com.callavia.android.articledetail.viewholders.ArticleDynamicTextViewHolder
import com.callavia.android.articledetail.viewholders.ArticleRelatedContentViewHolder
import com.callavia.android.articledetail.viewholders.ArticleTextViewHolder
import com.callavia.android.articledetail.viewholders.ArticleVerticalGalleryDynamicHeaderViewHolder
import com.callavia.android.databinding.ActivityArticleDetailBinding
import com.callavia.android.databinding.ArticleAssetChildBinding
import com.callavia.android.databinding.ArticleAssetRelatedContentBinding
import com.callavia.android.databinding.ArticleAssetTextBinding
import com.callavia.android.databinding.ArticleDynamicAssetHeaderBinding
import com.callavia.android.databinding.ArticleDynamicAssetSeriesLoadmoreBinding
import com.callavia.android.databinding.ArticleDynamicAssetSeriesRefreshBinding
import com.callavia.android.databinding.ArticleDynamicAssetSeriesShortBinding
import com.callavia.android.databinding.ArticleDynamicAssetVerticalGalleryHeaderBinding
import com.callavia.android.databinding.ArticleDynamicSeriesImageLayoutBinding
import com.callavia.android.databinding.ArticleDynamicSeriesLayoutBinding
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.databinding.PagingGalleryBinding
import com.callavia.android.feed.viewholders.BannerViewHolder

/**
 * isChild reaches only the two header holders, while viewModel is handed to every content holder
 * and supplies the article for ad rows.
 */
class ArticleDetailDynamicAdapter(
    private val isChild: Boolean = false,
    private val viewModel: ArticleDetailViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * An old and a new block count as the same item only when their assetId matches and the new
     * block's type is not in assetTypesToAlwaysUpdate. So a header or load-more block is always
     * treated as removed and reinserted, which gives it a fresh bind.
     */
    private val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<ArticleContents>() {
        override fun areItemsTheSame(oldItem: ArticleContents, newItem: ArticleContents): Boolean {
            return oldItem.assetId == newItem.assetId && !assetTypesToAlwaysUpdate.contains(newItem.assetType)
        }

        override fun areContentsTheSame(oldItem: ArticleContents, newItem: ArticleContents): Boolean {
            // Because this uses the same test, two blocks that match as the same item are also
            // judged to have equal contents, so a block with an unchanged assetId gets no change
            // event even if its other fields differ.
            return oldItem.assetId == newItem.assetId && !assetTypesToAlwaysUpdate.contains(newItem.assetType)
        }
    })

    /**
     * Maps asset type names to view type ids. Keys match case-sensitively, so only "Ads" exactly
     * selects the banner. Each id from 0 to 18 appears once, which keeps the inverse lookup in
     * onCreateViewHolder one-to-one, and onBindViewHolder relies on "Ads" being 15.
     */
    private val viewTypeMap = mapOf(
        "none" to 0, "paging_gallery" to 1, "article_dynamic_header" to 2, "series_article" to 3,
        "series_image" to 4, "series_video" to 5, "series_short" to 6, "series_update_time" to 7, "series_load_more" to 8, "timeline_article" to 9,
        "timeline_image" to 10, "timeline_short" to 11,  "vertical_gallery" to 12,
        "article_vertical_gallery_dynamic_header" to 13,
        "related_content" to 14, "Ads" to 15, "para" to 16, "audio" to 17, "video" to 18
    )


    /**
     * The diff callback reads this only while diffing, which happens after construction, so
     * declaring it after differ does not leave it unset when read.
     */
    private val assetTypesToAlwaysUpdate = listOf(
        "article_dynamic_header",
        "series_load_more"
    )

    /**
     * submitList compares the new list against the current one off the main thread, so currentList
     * and the rows change later. The returned value is the argument itself, not what is on screen.
     */
    fun addItems(list: List<ArticleContents>): List<ArticleContents> {
        differ.submitList(list)
        return list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The map is inverted on every call to turn the view type id back into its asset type
        // name. Any name without a branch below gets an ArticleTextViewHolder.
        return when (viewTypeMap.map{(key, value)->Pair(value, key)}.toMap()[viewType]) {
            "none" -> {
                ArticleCollectionNoneHolder(
                    CardHeadlineWithPreviewBinding.inflate(inflater, parent, false)
                )
            }
            "paging_gallery" -> {
                ArticleCollectionPagingGalleryViewPagerHolder(
                    PagingGalleryBinding.inflate(inflater, parent, false)
                )
            }
            "vertical_gallery" -> {
                ArticleCollectionPagingGalleryHolder(ActivityArticleDetailBinding.inflate(inflater, parent, false))
            }
            "article_vertical_gallery_dynamic_header" -> {
                // Only this holder and the plain header holder below receive isChild.
                ArticleVerticalGalleryDynamicHeaderViewHolder(
                    ArticleDynamicAssetVerticalGalleryHeaderBinding.inflate(inflater, parent, false),
                    isChild
                )
            }
            "article_dynamic_header" -> {
                ArticleDynamicHeaderViewHolder(
                    ArticleDynamicAssetHeaderBinding.inflate(inflater, parent, false), isChild
                )
            }
            "series_article", "timeline_article" -> {
                ArticleCollectionSeriesArticleHolder(
                    ArticleDynamicSeriesLayoutBinding.inflate(inflater, parent, false)
                )
            }
            "series_image", "timeline_image" -> {
                ArticleCollectionSeriesImageHolder(
                    ArticleDynamicSeriesImageLayoutBinding.inflate(inflater, parent, false)
                )
            }
            "series_video", "audio", "video" -> {
                ArticleChildViewHolder(
                    ArticleAssetChildBinding.inflate(inflater, parent, false)
                )
            }
            "related_content" -> {
                ArticleRelatedContentViewHolder(
                    ArticleAssetRelatedContentBinding.inflate(inflater, parent, false)
                )
            }
            "series_short", "timeline_short" -> {
                ArticleCollectionSeriesShortHolder(
                    ArticleDynamicAssetSeriesShortBinding.inflate(inflater, parent, false)
                )
            }
            "series_update_time" -> {
                ArticleCollectionSeriesRefreshHolder(
                    ArticleDynamicAssetSeriesRefreshBinding.inflate(inflater, parent, false)
                )
            }
            "series_load_more" -> {
                ArticleCollectionSeriesLoadMoreHolder(
                    ArticleDynamicAssetSeriesLoadmoreBinding.inflate(inflater, parent, false)
                )
            }
            "Ads" -> {
                BannerViewHolder(ItemBannerAdBinding.inflate(inflater, parent, false))
            }
            "para" -> {
                ArticleDynamicTextViewHolder(
                    ArticleAssetTextBinding.inflate(inflater, parent, false)
                )
            }
            else -> {
                ArticleTextViewHolder(
                    ArticleAssetTextBinding.inflate(inflater, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the holder's current absolute position rather than the position argument.
        val item = differ.currentList[holder.absoluteAdapterPosition]
        // 15 is the id of "Ads" in viewTypeMap, so only banner rows take this branch. Every other
        // holder created above must implement ArticleContentViewHolder, or the cast below throws.
        if (holder.itemViewType == 15) {
            // If no article is loaded yet, an empty Article() supplies the ad unit and the
            // keywords.
            val article = viewModel.article.value ?: Article()
            (holder as BannerViewHolder).bindViewHolder(MonetizationConfig.getArticleAdUnit(article), null, article.keywords)
        } else {
            (holder as ArticleContentViewHolder).bindViewHolder(item, viewModel)
        }
    }

    override fun getItemCount(): Int = differ.currentList.size

    override fun getItemViewType(position: Int): Int {
        // An asset type missing from the map, or spelled with different case, falls back to 2 and
        // is shown by ArticleDynamicHeaderViewHolder. For example, "timeline_image" gives 10 and
        // an ArticleCollectionSeriesImageHolder, while an unmapped "quote" gives 2.
        return viewTypeMap[differ.currentList[position].assetType] ?: 2
    }

}
