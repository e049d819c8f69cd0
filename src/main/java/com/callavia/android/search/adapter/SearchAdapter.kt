/*
 * Binds a list of search items to rows and opens an item when its row is tapped. The list is
 * replaced whole through setItems, which redraws every row. Each bind fills the title, summary,
 * date and preview, and colours the text from the customization config.
 */
package com.callavia.android.search.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemSearchBinding
import com.callavia.android.search.model.SearchItem
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.openAsset

/**
 * A row per item (title, summary, date, preview image); a tap opens the item. [listUse] names the
 * list as the method of the open.
 */
class SearchAdapter(private val listUse: String) : RecyclerView.Adapter<SearchAdapter.ItemViewHolder>() {
    private var items: List<SearchItem> = emptyList()

    class ItemViewHolder(val binding: ItemSearchBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Replacing the list whole leaves no per-item change to report, so a full redraw is signalled
     * and the lint warning against it is silenced.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<SearchItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(
        ItemSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        with(holder.binding) {
            tvTitle.text = item.title
            tvSummary.text = item.summary
            // An empty summary hides its view, so the row closes up instead of keeping a blank
            // line.
            tvSummary.isVisible = item.summary.isNotEmpty()
            // Only the date of an ISO-8601 time.
            tvDate.text = item.startTime.substringBefore('T')
            ivPreview.loadImage(item.previewUrl, hideView = true)
            // Colours are set on every bind because a recycled row may still carry another state.
            listOf(tvTitle, tvSummary, tvDate).forEach { it.setTextColor(CustomizationConfig.sectionTextColor) }
            // The listener captures the item bound now, so a recycled row opens the item it
            // currently shows.
            root.setOnClickListener {
                openAsset(
                    context = it.context,
                    id = item.id,
                    assetType = item.assetType,
                    method = listUse,
                    url = item.url
                )
            }
        }
    }
}
