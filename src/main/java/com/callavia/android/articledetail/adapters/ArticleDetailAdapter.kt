/*
 * Turns an article's list of content assets into RecyclerView rows, one row per ArticleContents
 * entry, in list order. getItemViewType maps each entry's assetType string to an integer through
 * viewTypeMap, and onCreateViewHolder maps that integer back to the name to choose a view holder
 * and inflate its binding. onBindViewHolder then fills the holder. Ad rows get an ad unit and
 * keywords from the view model's current article, and all other rows get their entry together with
 * the view model. All three steps read contentList by index, so adapter positions are indices into
 * that list.
 */
package com.callavia.android.articledetail.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.ArticleAssetBoxHolder
import com.callavia.android.articledetail.viewholders.ArticleAuthorsViewHolder
import com.callavia.android.articledetail.viewholders.ArticleChildViewHolder
import com.callavia.android.articledetail.viewholders.ArticleCollectionThumbHolder
import com.callavia.android.articledetail.viewholders.ArticleContentViewHolder
import com.callavia.android.articledetail.viewholders.ArticleHeaderViewHolder
import com.callavia.android.articledetail.viewholders.ArticleImageCollectionHolder
import com.callavia.android.articledetail.viewholders.ArticleImageViewHolder
import com.callavia.android.articledetail.viewholders.ArticleNotificationsViewHolder
import com.callavia.android.articledetail.viewholders.ArticleQuoteViewHolder
import com.callavia.android.articledetail.viewholders.ArticleRelatedContentViewHolder
import com.callavia.android.articledetail.viewholders.ArticleRelatedViewHolder
import com.callavia.android.articledetail.viewholders.ArticleSliderViewHolder
import com.callavia.android.articledetail.viewholders.ArticleTextViewHolder
import com.callavia.android.articledetail.viewholders.ArticleWebViewHolder
import com.callavia.android.databinding.ArticleAssetAuthorsBinding
import com.callavia.android.databinding.ArticleAssetBoxBinding
import com.callavia.android.databinding.ArticleAssetChildBinding
import com.callavia.android.databinding.ArticleAssetHeaderBinding
import com.callavia.android.databinding.ArticleAssetImageBinding
import com.callavia.android.databinding.ArticleAssetImageCollectionBinding
import com.callavia.android.databinding.ArticleAssetNotificationPromptsBinding
import com.callavia.android.databinding.ArticleAssetQuoteBinding
import com.callavia.android.databinding.ArticleAssetRelatedBinding
import com.callavia.android.databinding.ArticleAssetRelatedContentBinding
import com.callavia.android.databinding.ArticleAssetSliderBinding
import com.callavia.android.databinding.ArticleAssetTextBinding
import com.callavia.android.databinding.ArticleAssetWebviewBinding
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.feed.viewholders.CIOBannerViewHolder

/**
 * contentList supplies the rows in display order. viewModel is handed to every content holder and
 * is also read for the article when an ad row is bound.
 */
class ArticleDetailAdapter(
    private val contentList: List<ArticleContents>,
    private val viewModel: ArticleDetailViewModel
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Asset type names mapped to view type integers. The values 0 to 30 are each used exactly
     * once, so the reverse lookup in onCreateViewHolder gives one name per number. Keys must match
     * exactly, so the ad type must arrive as "Ads" with a capital A. A new asset type needs a
     * unique number here and a branch in onCreateViewHolder, or it falls through to the text
     * holder.
     */
    private val viewTypeMap = mapOf(
        "Ads" to 0,
        "article_header" to 1,
        "text" to 2,
        "html" to 3,
        "para" to 4,
        "image" to 5,
        "related_content" to 6,
        "html_table" to 7,
        "html_id" to 8,
        "footer" to 9,
        "twitter" to 10,
        "related" to 11,
        "relcontent" to 12,
        "article" to 13,
        "poll" to 14,
        "table" to 15,
        "link" to 16,
        "pdf" to 17,
        "youtube" to 18,
        "collection_summary" to 19,
        "list" to 20,
        "video" to 21,
        "audio" to 22,
        "collection" to 23,
        "article_children" to 24,
        "collection_summary_thumb" to 25,
        "authors" to 26,
        "notification_prompt" to 27,
        "image_collection" to 28,
        "quote" to 29,
        "cio_banner" to 30,
    )


    /**
     * Several names share one holder: text, html and para all use the text layout, and five
     * web-style types use the web view holder. For example, a "youtube" entry has view type 18,
     * the reverse lookup gives "youtube", and an ArticleWebViewHolder is created. A number with no
     * name, or a name with no branch here, gets the text holder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Each binding is inflated with attachToParent set to false because RecyclerView attaches
        // the row view itself.
        val inflater = LayoutInflater.from(parent.context)
        // Look the asset type name back up from its view type
        return when (viewTypeMap.entries.associateBy({ it.value }, { it.key }).get(viewType)) {
            "Ads" -> BannerViewHolder(ItemBannerAdBinding.inflate(inflater, parent, false))
            "cio_banner" -> CIOBannerViewHolder(ItemBannerAdBinding.inflate(inflater, parent, false))
            "article_header" -> ArticleHeaderViewHolder(
                ArticleAssetHeaderBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "text" -> ArticleTextViewHolder(
                ArticleAssetTextBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "html" -> ArticleTextViewHolder(
                ArticleAssetTextBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "para" -> ArticleTextViewHolder(
                ArticleAssetTextBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "quote" -> ArticleQuoteViewHolder(ArticleAssetQuoteBinding.inflate(inflater, parent, false))

            "image" -> ArticleImageViewHolder(
                ArticleAssetImageBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "collection_summary_thumb" -> ArticleCollectionThumbHolder(
                CardHeadlineWithPreviewBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "related_content" -> ArticleRelatedContentViewHolder(
                ArticleAssetRelatedContentBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "image_collection" -> ArticleImageCollectionHolder(
                ArticleAssetImageCollectionBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "notification_prompt" -> ArticleNotificationsViewHolder(
                ArticleAssetNotificationPromptsBinding.inflate(inflater, parent, false)
            )

            "html_table", "footer", "twitter", "youtube", "html_id" -> ArticleWebViewHolder(
                ArticleAssetWebviewBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "related", "relcontent" -> ArticleRelatedViewHolder(
                ArticleAssetRelatedBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "collection_summary", "article", "pdf", "link", "poll", "table" -> ArticleAssetBoxHolder(
                ArticleAssetBoxBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "video", "audio" -> ArticleChildViewHolder(
                ArticleAssetChildBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "article_children", "collection" -> ArticleSliderViewHolder(
                ArticleAssetSliderBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            "authors" -> ArticleAuthorsViewHolder(
                ArticleAssetAuthorsBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )

            else -> ArticleTextViewHolder(ArticleAssetTextBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * Only view type 0 is bound as a banner. Every other view type goes through the
     * ArticleContentViewHolder cast, so any holder created for a non-zero type has to support that
     * cast, or binding throws ClassCastException.
     */
    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The entry is found by the holder's absolute adapter position instead of the position
        // argument. It is fetched for ad rows as well, though only content rows use it.
        val item = contentList[viewHolder.absoluteAdapterPosition]
        when (viewHolder.itemViewType) {
            0 -> {
                // When the view model holds no article yet, a default Article is used so that an
                // ad unit and keywords can still be computed.
                val article = viewModel.article.value ?: Article()
                (viewHolder as BannerViewHolder).bindViewHolder(
                    MonetizationConfig.getArticleAdUnit(article),
                    keywords = article.keywords
                )
            }

            else -> {
                (viewHolder as ArticleContentViewHolder).bindViewHolder(item, viewModel)
            }
        }
    }

    /**
     * There is one row per entry. Ad rows come from "Ads" entries in contentList; the adapter does
     * not insert them itself.
     */
    override fun getItemCount(): Int {
        return contentList.size
    }

    /**
     * Any assetType that is not a key in viewTypeMap falls back to 2, the "text" view type, so
     * unknown assets render as text. For example, an assetType of "gallery" yields 2, and
     * onCreateViewHolder then creates an ArticleTextViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypeMap[contentList[position].assetType] ?: 2
    }
}
