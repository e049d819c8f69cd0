package com.callavia.android.eedition.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemEditionPageBinding
import com.callavia.android.eedition.viewmodel.EEditionPagesViewModel
import com.callavia.android.utilities.loadImage

/**
 * The pages strip: a thumbnail per page with the current one marked; a tap selects the page.
 */
class PageAdapter(private val viewModel: EEditionPagesViewModel) :
    RecyclerView.Adapter<PageAdapter.PageViewHolder>() {

    class PageViewHolder(val binding: ItemEditionPageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageViewHolder(
        ItemEditionPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun getItemCount() = viewModel.pages.value?.size ?: 0

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val page = viewModel.pages.value?.getOrNull(position) ?: return
        holder.binding.ivThumb.loadImage(page.preview)
        holder.binding.tvPageNum.text = page.page
        holder.binding.root.setBackgroundColor(
            if (position == viewModel.getPagePosition()) CustomizationConfig.tabSelectedColor else Color.TRANSPARENT
        )
        holder.binding.root.setOnClickListener {
            viewModel.pageSelected.postValue(holder.bindingAdapterPosition)
        }
    }
}
