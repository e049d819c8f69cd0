/*
 * Binds the asset rows of the article screen. Each holder takes one ArticleContents row and the
 * view model, reads its asset from the row's first article, and most fall back to the row's own
 * content entry when no loaded asset is there. Text views are handed to textColor, and most also
 * to followTextSize with a base size each. Taps open the linked asset, start the media player, or
 * switch the image collection between its grid and its list.
 */
package com.callavia.android.articledetail.viewholders

import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.adapters.AuthorAdapter
import com.callavia.android.articledetail.adapters.ImageCollectionAdapter
import com.callavia.android.articledetail.adapters.ImageCollectionGridAdapter
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetAuthorsBinding
import com.callavia.android.databinding.ArticleAssetBoxBinding
import com.callavia.android.databinding.ArticleAssetChildBinding
import com.callavia.android.databinding.ArticleAssetImageBinding
import com.callavia.android.databinding.ArticleAssetImageCollectionBinding
import com.callavia.android.databinding.ArticleAssetRelatedBinding
import com.callavia.android.databinding.ArticleAssetRelatedContentBinding
import com.callavia.android.databinding.ArticleAssetSliderBinding
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.feed.model.Card
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.loadImageWithDefault
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.setClickableHtml

/** An image with its caption and credit. */
class ArticleImageViewHolder(private val binding: ArticleAssetImageBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The image is the row's first loaded asset; a row without one falls back to its content
        // entry.
        val image = item.articles.firstOrNull()
        // An asset's resourceUrl wins, previewUrl when that is empty; the entry's url, then its
        // resourceUrl, are used only when there is no asset at all.
        binding.ivImage.loadImageWithDefault(
            image?.resourceUrl?.ifEmpty { image.previewUrl } ?: item.content.url.ifEmpty { item.content.resourceUrl }
        )
        // Caption: the asset's HTML body, else its title; with no asset the entry's content text.
        // An empty caption hides the view.
        val caption = image?.contentAsHtml?.ifEmpty { image.title } ?: item.content.content
        binding.tvCaption.setClickableHtml(caption)
        binding.tvCaption.isGone = caption.isEmpty()
        binding.tvCredit.text = image?.byline ?: ""
        // With no asset byline is null, so the credit is hidden then as well as when the byline is
        // empty.
        binding.tvCredit.isGone = image?.byline.isNullOrEmpty()
        textColor(viewModel, binding.tvCaption, binding.tvCredit)
        followTextSize(viewModel, binding.tvCaption to 13, binding.tvCredit to 11)
    }
}

/** A boxed link to another asset (article, PDF, link, poll, table, collection) that opens it. */
class ArticleAssetBoxHolder(private val binding: ArticleAssetBoxBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val asset = item.articles.firstOrNull()
        // The label is the asset's type, else the row type, upper-cased; e.g. a row "pdf" with no
        // loaded asset shows "PDF".
        binding.tvType.text = (asset?.type ?: item.assetType ?: "").uppercase()
        binding.tvTitle.text = asset?.title ?: item.content.title
        // With no asset the box shows the entry's title and content text in place of the asset's
        // title and summary.
        val summary = asset?.summary ?: item.content.content
        binding.tvSummary.setClickableHtml(summary)
        binding.tvSummary.isGone = summary.isEmpty()
        binding.ivPreview.loadImage(asset?.previewUrl, true)
        binding.root.setOnClickListener {
            // A loaded asset opens through openArticle; otherwise openAsset is passed an empty
            // string, the row type, "article_detail" and the entry's url.
            if (asset != null) it.openArticle(asset)
            else openAsset(it.context, "", item.assetType ?: "", "article_detail", item.content.url)
        }
        textColor(viewModel, binding.tvType, binding.tvTitle, binding.tvSummary)
        followTextSize(viewModel, binding.tvTitle to 17, binding.tvSummary to 14)
    }
}

/** A video or audio asset: its picture with a play button, then the player. */
class ArticleChildViewHolder(private val binding: ArticleAssetChildBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val media = item.articles.firstOrNull()
        // showRow is told whether a media asset is present, and without one binding stops here.
        showRow(media != null)
        if (media == null) return
        binding.tvTitle.text = media.title
        // Preview and play button are shown again on every bind, because a tap hides them and
        // holders are reused for other rows.
        binding.ivPreview.isVisible = true
        binding.ivPlay.isVisible = true
        binding.ivPreview.loadImageWithDefault(media.previewUrl)
        binding.ivPlay.setOnClickListener {
            binding.ivPreview.isVisible = false
            binding.ivPlay.isVisible = false
            // VideoPlayer takes a Card, so the asset's fields are copied into one: keywords joined
            // with commas as tags, resourceUrl as associated_uuid, source as section.
            val card = Card(
                title = media.title, id = media.id, type = media.type, section = media.source,
                time = media.startTime, url = media.url, tags = media.keywords.joinToString(","),
                img = media.previewUrl, associated_uuid = media.resourceUrl, summary = media.summary
            )
            // showAd is true only for type "video", so an audio asset plays with showAd false.
            VideoPlayer.setCard(card, binding.playerView, showAd = media.type == "video")
        }
        textColor(viewModel, binding.tvTitle)
        followTextSize(viewModel, binding.tvTitle to 15)
    }
}

/** A horizontal slider of article cards. */
class ArticleSliderViewHolder(private val binding: ArticleAssetSliderBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        binding.tvHeader.text = item.content.title
        binding.tvHeader.isGone = item.content.title.isEmpty()
        textColor(viewModel, binding.tvHeader)
        binding.rvSlider.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        // Each card is given three quarters of the screen width; integer math multiplies first,
        // e.g. 1080 px gives 810.
        binding.rvSlider.adapter = CardsAdapter(item.articles, textColor(viewModel), itemView.resources.displayMetrics.widthPixels * 3 / 4)
    }
}

/** Related articles as cards. */
class ArticleRelatedContentViewHolder(private val binding: ArticleAssetRelatedContentBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // showRow is told whether any related articles were loaded; an empty entry title falls
        // back to the R.string.related text.
        showRow(item.articles.isNotEmpty())
        binding.tvHeader.text = item.content.title.ifEmpty { itemView.context.getString(R.string.related) }
        textColor(viewModel, binding.tvHeader)
        binding.rvItems.layoutManager = LinearLayoutManager(itemView.context)
        binding.rvItems.adapter = CardsAdapter(item.articles, textColor(viewModel))
    }
}

/** Related articles as a list of headlines. */
class ArticleRelatedViewHolder(private val binding: ArticleAssetRelatedBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        showRow(item.articles.isNotEmpty())
        binding.tvHeader.text = item.content.title.ifEmpty { itemView.context.getString(R.string.related) }
        // Links are added by hand, so the previous ones are removed first or a reused holder would
        // stack the last row's links under the new ones.
        binding.llLinks.removeAllViews()
        item.articles.forEach { article ->
            binding.llLinks.addView(TextView(itemView.context).apply {
                text = article.title
                // Padding is in pixels, 12 above and below each link.
                setPadding(0, 12, 0, 12)
                textColor(viewModel, this)
                setOnClickListener { it.openArticle(article) }
            })
        }
        textColor(viewModel, binding.tvHeader)
    }
}

/** A card of a collection's article ("collection_summary_thumb"). */
open class ArticleCollectionThumbHolder(private val binding: CardHeadlineWithPreviewBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val article = item.articles.firstOrNull()
        // showRow gets whether a first article exists, and bindCard runs only then.
        showRow(article != null)
        article?.let { binding.bindCard(it, textColor(viewModel)) }
    }
}

/** A child of a collection shown plainly (mode "none"). */
class ArticleCollectionNoneHolder(binding: CardHeadlineWithPreviewBinding) : ArticleCollectionThumbHolder(binding)

/**
 * Lists the authors of the row's first asset, else of the article on screen; with neither an empty
 * Article gives an empty list.
 */
class ArticleAuthorsViewHolder(private val binding: ArticleAssetAuthorsBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val article = item.articles.firstOrNull() ?: viewModel.article.value ?: Article()
        binding.rvAuthors.layoutManager = LinearLayoutManager(itemView.context)
        binding.rvAuthors.adapter = AuthorAdapter(article.authors)
    }
}

/** An image collection as a grid; a tap opens the images one under another, and a tap there goes back. */
class ArticleImageCollectionHolder(private val binding: ArticleAssetImageCollectionBinding) : ArticleRowHolder(binding.root) {
    /**
     * The images of the last bound row, kept so the grid and the list can be rebuilt from each
     * other.
     */
    private var images: List<Article> = emptyList()

    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // Every bind starts in the grid, whichever view the holder showed before.
        images = item.articles
        showGrid()
    }

    private fun showGrid() {
        binding.rvImages.layoutManager = GridLayoutManager(itemView.context, 3)
        // A tapped grid position goes to showList; the list's own tap goes back through showGrid.
        binding.rvImages.adapter = ImageCollectionGridAdapter { showList(it) }.apply { setItems(images) }
    }

    private fun showList(position: Int) {
        // Banners before the tapped image shift its list position: interval 4 and position 9 give
        // 9 / 4 = 2 banners, so the list scrolls to 11; an interval of 0 or an ad-free user adds
        // none.
        val interval = MonetizationConfig.collectionAdInterval
        // The list puts a banner after every interval images.
        val ads = if (interval > 0 && !UserProfile.isAdsFreeExperience) position / interval else 0
        binding.rvImages.layoutManager = LinearLayoutManager(itemView.context)
        binding.rvImages.adapter = ImageCollectionAdapter { showGrid() }.apply { addItems(images) }
        // Posted so the scroll runs after the new layout manager and adapter have been laid out.
        binding.rvImages.post { binding.rvImages.scrollToPosition(position + ads) }
    }
}
