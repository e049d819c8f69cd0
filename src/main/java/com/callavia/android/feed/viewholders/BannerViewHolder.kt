/*
 * Fills a reused feed row with an Ad Manager banner. Each bind first hides the ad container and
 * clears the last ad view, so a recycled row never shows an earlier item's ad. It then requests a
 * banner or medium rectangle, with the keywords and slot as targeting. The container appears only
 * when the listener reports a loaded ad, and its close button hides it again.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.getAdRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions

/** An inline banner row; it stays empty (no height) until an ad loads. */
class BannerViewHolder(private val binding: ItemBannerAdBinding) : RecyclerView.ViewHolder(binding.root) {

    /** Loads a banner of [adUnit] for the slot [pos] with [keywords] as targeting. */
    fun bindViewHolder(adUnit: String, pos: String? = null, keywords: List<String> = emptyList()) {
        val ad = binding.includeAd
        ad.root.visibility = View.GONE
        ad.adView.removeAllViews()
        // For an ad-free user or an empty ad unit, the row stays hidden and no request is sent.
        if (UserProfile.isAdsFreeExperience || adUnit.isEmpty()) return
        ad.imageCloseAds.setOnClickListener { ad.root.visibility = View.GONE }
        AdLoader.Builder(itemView.context, adUnit)
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    ad.root.visibility = View.VISIBLE
                }
            })
            .forAdManagerAdView({ adView: AdManagerAdView -> ad.adView.addView(adView) }, AdSize.BANNER, AdSize.MEDIUM_RECTANGLE)
            .withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
            .build()
            .loadAd(getAdRequest(keywords, pos ?: ""))
    }
}
