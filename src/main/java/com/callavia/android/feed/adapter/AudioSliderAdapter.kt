/*
 * Renders each asset of a Block as either a banner ad or a headline card, based on the asset's
 * isBanner flag. Cards take their text, background and outline colors from the block. The share
 * button shares the card, and the bookmark button toggles it through DbUtil and then rebinds the
 * row to refresh its icon. Tapping a card sends the block's audioPlayerCards and the tapped card
 * to the MainViewModel scoped to the activity, so audio playback is handled outside the adapter.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.share
import java.util.Locale

class AudioSliderAdapter(private val block: Block) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These view-type codes are returned by getItemViewType and received back in
     * onCreateViewHolder, so the two methods must agree on them.
     */
    private val typeCard = 0
    private val typeBanner = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == typeBanner) {
            BannerViewHolder(ItemBannerAdBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            AudioSliderHolder(CardHeadlineBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The asset is read before the type check, so banner rows also use indexes into assets.
        // Each adapter position maps to one asset.
        val card = block.assets[position]
        if(getItemViewType(position) == typeBanner) {
            (holder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)
        } else if (holder is AudioSliderHolder) {
            holder.binding.titleTextView.text = card.title
            holder.binding.titleTextView.setTextColor(block.textColor)
            holder.itemView.backgroundTintList = ColorStateList.valueOf(block.backgroundColor)
            holder.binding.root.strokeWidth = 3
            holder.binding.root.strokeColor = block.cardOutlineColor

            holder.binding.ivSound.visibility = View.VISIBLE
            holder.binding.ivSound.setColorFilter(block.textColor)

            if (card.flags.isEmpty()) {
                holder.binding.flagTextView.visibility = View.GONE
            } else {
                holder.binding.flagTextView.visibility = View.VISIBLE
                holder.binding.flagTextView.setBackgroundColor(card.flagColor)
                holder.binding.flagTextView.text = card.flags.uppercase(Locale.getDefault())
            }

            if (card.source.isEmpty()) {
                holder.binding.sourceTextView.visibility = View.GONE
            } else {
                // The source line's visibility comes from configuration, so a non-empty source can
                // still stay hidden.
                holder.binding.sourceTextView.setVisibility(CustomizationConfig.blockSourceVisibility)
                holder.binding.sourceTextView.text = card.source
                holder.binding.sourceTextView.setTextColor(block.textColor)
            }
            holder.binding.dateTextView.text = CustomizationConfig.formatBlockDate(holder.itemView.context, card.date)
            holder.binding.dateTextView.setTextColor(block.textColor)

            CustomizationConfig.setBadgeIfNeeded(holder.binding.ivBadge, card)

            holder.binding.shareButton.setOnClickListener {
                share(card, holder.itemView.context)
            }
            holder.binding.shareButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            holder.binding.saveButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            // The icon shows the bookmark state at bind time. The click handler toggles it in
            // DbUtil and calls notifyItemChanged, so this line runs again and picks the other
            // icon.
            holder.binding.saveButton.setImageResource(if(DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark)
            holder.binding.saveButton.setOnClickListener {
                PromptUtil.triggerRedFastPrompt(it.context, "asset_card_bookmark")
                DbUtil.toggleBookmark(card)
                // The position is read at click time, not captured from onBindViewHolder, so it
                // still points at this row if items moved since binding.
                notifyItemChanged(holder.absoluteAdapterPosition)
            }

            // Scoping to the activity gives every row and the activity the same MainViewModel
            // instance, so they all share the audio player state.
            val audioModel: MainViewModel = ViewModelProvider(holder.itemView.activity()).get(MainViewModel::class.java)
            holder.itemView.setOnClickListener {
                // The whole list of audio cards is passed along with the tapped card.
                audioModel.setAudioPlayer(block.audioPlayerCards, card)
            }
        }
    }

    override fun getItemCount(): Int {
        return block.assets.size
    }
    override fun getItemViewType(position: Int): Int {
        // For assets [card, banner, card] this returns 0, 1, 0, giving a headline, a banner and a
        // headline.
        return if (block.assets[position].isBanner) typeBanner else typeCard
    }
    class AudioSliderHolder(val binding: CardHeadlineBinding) : RecyclerView.ViewHolder(binding.root)
}
