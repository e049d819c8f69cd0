/*
 * Shows collection images as grid cells with no ads, so each cell maps one-to-one to an article.
 * setItems passes the list to an AsyncListDiffer, whose currentList drives the count and binding.
 * Each bind applies the configured stroke and fill colours and loads the thumbnail, and a tap
 * reports the cell's adapter position to the constructor's listener.
 */
package com.callavia.android.articledetail.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.databinding.ItemGridImageBinding
import com.callavia.android.utilities.loadImageWithDefault

class ImageCollectionGridAdapter(
    private val listener: (Int) -> Unit
) : RecyclerView.Adapter<ImageCollectionGridAdapter.ImageViewHolder>() {

    private val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<Article>() {
        override fun areItemsTheSame(oldItem: Article, newItem: Article): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: Article, newItem: Article): Boolean =
            oldItem == newItem
    })

    fun setItems(list: List<Article>) {
        // Copying gives the differ its own instance. AsyncListDiffer ignores a submit of the list
        // it already holds, and later changes to the caller's list cannot alter what is shown.
        differ.submitList(ArrayList(list))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(
            ItemGridImageBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = differ.currentList[position]
        holder.binding.mcvMain.backgroundTintList =
            ColorStateList.valueOf(CustomizationConfig.collectionCellStrokeColor)
        holder.binding.ivThumb.setBackgroundColor(CustomizationConfig.collectionCellFillColor)
        holder.binding.ivThumb.loadImageWithDefault(item.resourceUrl)
        // The position is read at click time, so it stays correct after inserts or removals have
        // shifted the cell since it was bound.
        holder.itemView.setOnClickListener { listener(holder.absoluteAdapterPosition) }
    }

    override fun getItemCount(): Int = differ.currentList.size

    class ImageViewHolder(var binding: ItemGridImageBinding) :
        RecyclerView.ViewHolder(binding.root)

}
