/*
 * Shows the Customer.io inline message placed at "app_article" in an article row, keeping the ad
 * container of the shared banner layout hidden.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.ArticleContentViewHolder
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.utilities.showCIOBanner

/** The article's Customer.io inline message slot. */
class CIOBannerViewHolder(private val binding: ItemBannerAdBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        binding.includeAd.root.visibility = View.GONE
        // The holder can be rebound to another row, so the earlier message is cleared first.
        binding.cioBanner.removeAllViews()
        binding.cioBanner.showCIOBanner("app_article")
    }
}
