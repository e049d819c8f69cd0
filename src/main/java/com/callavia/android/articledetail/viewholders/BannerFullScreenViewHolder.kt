/*
 * Loads a Google Ad Manager banner into a recycler row unless the user has the ads-free
 * experience. Each bind builds an AdLoader for the given unit id that accepts banner, 300x50 and
 * medium-rectangle sizes and reports events to the shared listener. The loaded ad view is
 * stretched to fill rlBanner, and the request carries the given keywords through getAdRequest.
 */
package com.callavia.android.articledetail.viewholders

import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.callavia.android.databinding.ItemBannerFullscreenAdBinding
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.getAdRequest

class BannerFullScreenViewHolder(
    val binding: ItemBannerFullscreenAdBinding,
    private val adListener: AdListener
) :
    RecyclerView.ViewHolder(binding.root) {

    fun bindViewHolder(unitId: String, keywords: List<String>) {
        binding.apply {
            // Because apply is inline, this return leaves bindViewHolder entirely, so no ad
            // request is made for ads-free users.
            if (UserProfile.isAdsFreeExperience) return

            val adLoader: AdLoader = AdLoader.Builder(root.context, unitId)
                .withAdListener(adListener)
                .forAdManagerAdView(
                    { adView ->
                        val params = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                        )
                        adView.layoutParams = params
                        // The ad of an earlier bind gives way to the new one.
                        rlBanner.removeAllViews()
                        rlBanner.addView(adView)
                    }, AdSize.BANNER, AdSize(300, 50), AdSize.MEDIUM_RECTANGLE
                )
                .withAdManagerAdViewOptions(
                    AdManagerAdViewOptions.Builder()
                        .build()
                ).build()
            // The ad view is added later, in the callback above, and only once a load succeeds.
            adLoader.loadAd(getAdRequest(keywords))
        }
    }
}
