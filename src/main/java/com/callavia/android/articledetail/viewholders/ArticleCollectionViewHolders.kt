/*
 * Binds the rows of dynamic collections and galleries: collection heads, series and timeline
 * entries, refresh and load-more buttons, and a vertical and a paging gallery. Most holders read
 * their asset from the row's first article, and the heads and the refresh row fall back to the
 * article shown by the view model. The refresh and load-more buttons call the view model's refresh
 * and loadMore, which rebuild the rows. The paging gallery mixes banner pages into its images,
 * hands them to GalleryPagesAdapter, which picks an ad or an image holder per page, and keeps an
 * image count that skips the banners.
 */
package com.callavia.android.articledetail.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.adapters.ImageCollectionAdapter
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ActivityArticleDetailBinding
import com.callavia.android.databinding.ArticleDynamicAssetHeaderBinding
import com.callavia.android.databinding.ArticleDynamicAssetSeriesLoadmoreBinding
import com.callavia.android.databinding.ArticleDynamicAssetSeriesRefreshBinding
import com.callavia.android.databinding.ArticleDynamicAssetSeriesShortBinding
import com.callavia.android.databinding.ArticleDynamicAssetVerticalGalleryHeaderBinding
import com.callavia.android.databinding.ArticleDynamicSeriesImageLayoutBinding
import com.callavia.android.databinding.ArticleDynamicSeriesLayoutBinding
import com.callavia.android.databinding.ItemBannerFullscreenAdBinding
import com.callavia.android.databinding.ItemCollectionImageBinding
import com.callavia.android.databinding.PagingGalleryBinding
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.loadImageWithDefault
import com.callavia.android.utilities.setClickableHtml
import com.callavia.android.utilities.share
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/** The head of a dynamic collection; a child collection's head has no picture. */
class ArticleDynamicHeaderViewHolder(
    private val binding: ArticleDynamicAssetHeaderBinding,
    private val isChild: Boolean
) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The row's first asset, else the article on screen; with neither the holder returns
        // without binding.
        val article = item.articles.firstOrNull() ?: viewModel.article.value ?: return
        binding.tvTitle.text = article.title
        binding.tvSummary.text = article.summary
        binding.tvSummary.isGone = article.summary.isEmpty()
        // The date is updateTime, falling back to startTime when that is empty.
        binding.tvDate.text = formatDate(article.updateTime.ifEmpty { article.startTime })
        // A child head passes null here, so no preview URL reaches loadImage.
        binding.ivPreview.loadImage(article.previewUrl.takeUnless { isChild }, true)
        textColor(viewModel, binding.tvTitle, binding.tvSummary, binding.tvDate)
        followTextSize(viewModel, binding.tvTitle to 24, binding.tvSummary to 15, binding.tvDate to 13)
    }
}

/** The photo count and summary over a vertical gallery; a child gallery shows the count alone. */
class ArticleVerticalGalleryDynamicHeaderViewHolder(
    private val binding: ArticleDynamicAssetVerticalGalleryHeaderBinding,
    private val isChild: Boolean
) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val article = item.articles.firstOrNull() ?: viewModel.article.value ?: return
        // The count is the number of child references the article lists, not the number of images
        // loaded.
        binding.tvCount.text = itemView.context.getString(R.string.photo_count, article.children.size)
        binding.tvSummary.setClickableHtml(article.contentAsHtml)
        // For a child the summary HTML is still set but the view is hidden.
        binding.tvSummary.isGone = isChild || article.contentAsHtml.isEmpty()
        textColor(viewModel, binding.tvCount, binding.tvSummary)
        followTextSize(viewModel, binding.tvCount to 13, binding.tvSummary to 15)
    }
}

/** An article of a series or timeline, opened by a tap. */
class ArticleCollectionSeriesArticleHolder(private val binding: ArticleDynamicSeriesLayoutBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // Without an asset the holder returns before binding; ArticleDetailViewModel gives a
        // series entry that names none an asset built from the entry itself.
        val article = item.articles.firstOrNull() ?: return
        binding.tvTime.text = formatDate(article.startTime)
        binding.tvTitle.text = article.title
        binding.tvSummary.text = article.summary
        binding.tvSummary.isGone = article.summary.isEmpty()
        binding.ivPreview.loadImage(article.previewUrl, true)
        binding.root.setOnClickListener { it.openArticle(article) }
        textColor(viewModel, binding.tvTime, binding.tvTitle, binding.tvSummary)
        followTextSize(viewModel, binding.tvTime to 13, binding.tvTitle to 18, binding.tvSummary to 15)
    }
}

/** An image of a series or timeline. */
class ArticleCollectionSeriesImageHolder(private val binding: ArticleDynamicSeriesImageLayoutBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val image = item.articles.firstOrNull() ?: return
        binding.tvTime.text = formatDate(image.startTime)
        // The full image URL first, previewUrl when it is empty; the caption is the HTML body,
        // else the title.
        binding.ivImage.loadImageWithDefault(image.resourceUrl.ifEmpty { image.previewUrl })
        binding.tvCaption.setClickableHtml(image.contentAsHtml.ifEmpty { image.title })
        textColor(viewModel, binding.tvTime, binding.tvCaption)
        followTextSize(viewModel, binding.tvTime to 13, binding.tvCaption to 14)
    }
}

/** A short post of a series or timeline, shown whole. */
class ArticleCollectionSeriesShortHolder(private val binding: ArticleDynamicAssetSeriesShortBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The whole HTML body is shown, not a summary.
        val post = item.articles.firstOrNull() ?: return
        binding.tvTime.text = formatDate(post.startTime)
        binding.tvTitle.text = post.title
        binding.tvContent.setClickableHtml(post.contentAsHtml)
        textColor(viewModel, binding.tvTime, binding.tvTitle, binding.tvContent)
        followTextSize(viewModel, binding.tvTime to 13, binding.tvTitle to 18, binding.tvContent to 15)
    }
}

/** When the series was last updated, with a button that loads it again. */
class ArticleCollectionSeriesRefreshHolder(private val binding: ArticleDynamicAssetSeriesRefreshBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val article = item.articles.firstOrNull() ?: viewModel.article.value ?: return
        binding.tvUpdated.text = itemView.context.getString(
            R.string.updated_at, formatDate(article.updateTime.ifEmpty { article.startTime })
        )
        // refresh loads the article again by its id, which also resets the shown pages to one.
        binding.bRefresh.setOnClickListener { viewModel.refresh() }
        textColor(viewModel, binding.tvUpdated)
    }
}

/**
 * The button that ends a page of a dynamic collection; loadMore raises the page count and rebuilds
 * the rows, so the next page and its own load-more row appear and this one goes.
 */
class ArticleCollectionSeriesLoadMoreHolder(private val binding: ArticleDynamicAssetSeriesLoadmoreBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        binding.bLoadMore.setOnClickListener { viewModel.loadMore() }
    }
}

/** A vertical gallery: the collection's images one under another in the article screen's list. */
class ArticleCollectionPagingGalleryHolder(private val binding: ActivityArticleDetailBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The holder reuses the article screen's layout, so its action bar, progress bar,
        // restricted view and ad view are hidden and only the content list shows.
        listOf(binding.clActionBar, binding.progressBar, binding.clRestricted.root, binding.includeAd.root)
            .forEach { it.visibility = View.GONE }
        binding.rvContent.layoutManager = LinearLayoutManager(itemView.context)
        // A tap on an image in this list does nothing.
        binding.rvContent.adapter = ImageCollectionAdapter { }.apply { addItems(item.articles) }
    }
}

/** A paging gallery: one image a page, with a full-screen ad page after every collection ad interval. */
class ArticleCollectionPagingGalleryViewPagerHolder(private val binding: PagingGalleryBinding) : ArticleRowHolder(binding.root) {
    /**
     * One snap helper per holder, attached to the pages list again on each bind.
     */
    private val snapHelper = PagerSnapHelper()

    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val interval = MonetizationConfig.collectionAdInterval
        val pages = mutableListOf<Article>()
        item.articles.forEachIndexed { index, image ->
            pages += image
            // A banner page follows every interval-th image but never the last, e.g. 7 images and
            // interval 3 give 1 2 3 B 4 5 6 B 7; an interval of 0 or an ad-free user adds none.
            if (interval > 0 && !UserProfile.isAdsFreeExperience && (index + 1) % interval == 0 && index < item.articles.size - 1) {
                // Banner ids stay unique through the index of the image they follow.
                pages += Article(id = "banner_$index", type = "banner")
            }
        }
        val layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        binding.rvPages.layoutManager = layoutManager
        // Ad pages get the keywords of the article on screen, or none when there is none.
        binding.rvPages.adapter = GalleryPagesAdapter(pages, viewModel.article.value?.keywords ?: emptyList())
        snapHelper.attachToRecyclerView(binding.rvPages)
        fun showCount(position: Int) {
            // Counts image pages up to and including the position; with the pages above, position
            // 4 shows "4/7" and the banner at position 3 shows "3/7".
            val image = pages.take(position + 1).count { !it.isBannerAd }
            binding.tvCount.text = "$image/${item.articles.size}"
        }
        showCount(0)
        // Old listeners are cleared so a rebind does not add a second one.
        binding.rvPages.clearOnScrollListeners()
        binding.rvPages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The count changes only once scrolling stops, from the page the snap helper
                // settled on.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                snapHelper.findSnapView(layoutManager)?.let { showCount(layoutManager.getPosition(it)) }
            }
        })
    }
}

/**
 * Shows the gallery pages: view type 0 is a full-screen ad page, 1 an image page.
 */
private class GalleryPagesAdapter(private val pages: List<Article>, private val keywords: List<String>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class ImageHolder(val binding: ItemCollectionImageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemViewType(position: Int): Int = if (pages[position].isBannerAd) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            val binding = ItemBannerFullscreenAdBinding.inflate(inflater, parent, false)
            // An ad page that gets no ad is folded away.
            BannerFullScreenViewHolder(binding, object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // The width is set in place, so the page stays in the list and positions and
                    // the image count do not change.
                    binding.root.layoutParams = binding.root.layoutParams.apply { width = 0 }
                }
            })
        } else {
            ImageHolder(ItemCollectionImageBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val page = pages[position]
        // Width is reset to full on every bind, since a holder whose ad failed was shrunk to 0 and
        // may be reused.
        holder.itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        if (holder is BannerFullScreenViewHolder) {
            // Ad pages use the collection ad unit with the article's keywords.
            holder.bindViewHolder(MonetizationConfig.collectionAdUnit, keywords)
        } else if (holder is ImageHolder) {
            with(holder.binding) {
                ivThumb.loadImageWithDefault(page.resourceUrl.ifEmpty { page.previewUrl })
                tvTitle.text = page.title
                // hideHeadlines hides the title; the info icon is always hidden.
                tvTitle.isGone = page.hideHeadlines
                ivInfo.visibility = View.GONE
                tvContent.setClickableHtml(page.contentAsHtml)
                tvContent.isGone = page.contentAsHtml.isEmpty()
                // The share button shares this page's image asset.
                ibShare.setOnClickListener { page.share(it.context) }
            }
        }
    }

    /**
     * The count includes the banner pages as well as the images.
     */
    override fun getItemCount(): Int = pages.size
}
