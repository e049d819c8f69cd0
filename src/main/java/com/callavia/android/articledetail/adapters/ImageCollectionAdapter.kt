/*
 * Shows collection images as a vertical RecyclerView list, optionally mixed with banner ad rows.
 * addItems builds the displayed list by inserting placeholder banner articles and hands it to an
 * AsyncListDiffer, whose currentList then drives the item count, view type and binding. Image rows
 * show a thumbnail, a title, a foldable content and byline panel, and a share button. Thumbnail
 * taps go to the constructor's listener. Banner rows are bound through BannerViewHolder with the
 * ad unit from MonetizationConfig.
 */
package com.callavia.android.articledetail.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.databinding.ItemCollectionImageBinding
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImageWithDefault
import com.callavia.android.utilities.setClickableHtml
import com.callavia.android.utilities.share

class ImageCollectionAdapter(
    private val listener: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Items are matched by id and redrawn when equals reports a change; the diff runs off the main
     * thread, and currentList changes only once the result is applied.
     */
    private val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<Article>() {
        override fun areItemsTheSame(oldItem: Article, newItem: Article): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: Article, newItem: Article): Boolean =
            oldItem == newItem
    })

    /**
     * Adds a banner placeholder after every adPos-th article: an interval of 3 with seven articles
     * gives a1 a2 a3 B a4 a5 a6 B a7, nine rows, and no banner follows a trailing partial group.
     * For ad-free users, or an interval of zero or less, the list passes through unchanged.
     */
    fun addItems(list: List<Article>) {
        val newList = arrayListOf<Article>()
        val adPos = MonetizationConfig.collectionAdInterval
        if (!UserProfile.isAdsFreeExperience && adPos > 0) {
            list.forEachIndexed { index, article ->
                newList.add(article)
                if ((index + 1) % adPos == 0)
                    newList.add(Article().apply {
                        type = "banner"
                        id = "banner"
                    })
            }
        }
        else newList.addAll(list)
        differ.submitList(newList)
    }

    override fun getItemViewType(position: Int): Int {
        // Type 0 marks banner rows and 1 marks image rows; onCreateViewHolder and onBindViewHolder
        // branch on these same two numbers.
        return if (!differ.currentList[position].isBannerAd) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == 0) {
            val binding = ItemBannerAdBinding.inflate(inflater, parent, false)
            return BannerViewHolder(binding)
        }
        val binding = ItemCollectionImageBinding.inflate(inflater, parent, false)
        return ImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 1) {
            holder as ImageViewHolder
            val item = differ.currentList[position]
            holder.binding.ivThumb.loadImageWithDefault(item.resourceUrl)
            // The position passed counts banner rows too, so with an interval of 3 the fourth
            // article is reported as position 4, not 3.
            holder.binding.ivThumb.setOnClickListener { listener(position) }

            holder.binding.tvTitle.apply {
                isVisible = !item.hideHeadlines
                text = item.title
            }
            // The info icon is hidden together with the headline, so the content panel of such
            // items cannot be expanded.
            holder.binding.ivInfo.isGone = item.hideHeadlines
            // Each item starts with its info folded, whatever the recycled row showed.
            holder.binding.vPlaceholder.isGone = true
            holder.binding.tvContent.isGone = true
            holder.binding.tvByline.isGone = true
            // Content and byline are filled in while still hidden, so expanding later only has to
            // toggle visibility.
            holder.binding.tvContent.setClickableHtml(item.contentAsHtml)
            holder.binding.tvByline.setClickableHtml(item.byline)
            holder.binding.tvTitle.setTextColor(CustomizationConfig.collectionCaptionTextColor)
            holder.binding.tvContent.setTextColor(CustomizationConfig.collectionCaptionTextColor)
            holder.binding.ivInfo.setColorFilter(CustomizationConfig.collectionCaptionTextColor)
            holder.binding.ibShare.setColorFilter(CustomizationConfig.collectionCaptionTextColor)

            // Expanding shows the placeholder, content and byline and hides the icon; tapping the
            // placeholder reverses each of these four changes.
            holder.binding.ivInfo.setOnClickListener {
                holder.binding.vPlaceholder.isVisible = true
                holder.binding.ivInfo.isGone = true
                holder.binding.tvContent.isVisible = true
                holder.binding.tvByline.isVisible = true
            }
            holder.binding.vPlaceholder.setOnClickListener {
                holder.binding.vPlaceholder.isGone = true
                holder.binding.ivInfo.isVisible = true
                holder.binding.tvContent.isGone = true
                holder.binding.tvByline.isGone = true
            }

            holder.binding.ibShare.setOnClickListener {
                item.share(holder.itemView.context)
            }
        } else if (holder.itemViewType == 0) {
            holder as BannerViewHolder
            // Keywords come from the article held by the activity's ArticleDetailViewModel; when
            // no article is loaded, a blank Article supplies its default keywords.
            holder.bindViewHolder(
                MonetizationConfig.collectionAdUnit,
                keywords = (ViewModelProvider(holder.itemView.activity())
                    .get(ArticleDetailViewModel::class.java)
                    .article.value ?: Article()).keywords
            )
        }
    }

    override fun getItemCount(): Int = differ.currentList.size

    class ImageViewHolder(var binding: ItemCollectionImageBinding) :
        RecyclerView.ViewHolder(binding.root)

}
