/*
 * Loads Google Ad Manager banner and interstitial ads, and builds the shared ad request that
 * carries the user's PPID and custom targeting. It also inserts banner placeholder cards into feed
 * blocks and embeds Customer.io inline in-app messages. Every ad entry point returns at once for
 * ads-free users, and the Customer.io banner returns at once unless it is enabled and configured.
 * Banner cards are added in place to each block's asset list, either at a global interval or at a
 * per-block interval.
 */
package com.callavia.android.utilities

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.databinding.IncludeBannerAdsBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.user.UserProfile
import io.customer.messaginginapp.type.InAppMessage
import io.customer.messaginginapp.type.InlineMessageActionListener
import io.customer.messaginginapp.ui.InlineInAppMessageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun IncludeBannerAdsBinding.showBannerAd(adUnit: String?, keywords: List<String> = emptyList()) {
    // Returns without touching the view, so a hidden container stays hidden.
    if(UserProfile.isAdsFreeExperience){
        return
    }
    if(adUnit.isNullOrEmpty()){
        return
    }
    root.setBackgroundColor(CustomizationConfig.stickyAdBgColor)
    imageCloseAds.setOnClickListener {
        // Hides the container until this binding is shown again; nothing reloads it.
        root.visibility = View.GONE
    }
    val adSize = AdSize.BANNER

    val adListener = object : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            // The container becomes visible only after an ad arrives, so a failed load leaves its
            // visibility as it was.
            root.visibility = View.VISIBLE
        }
    }
    // Either the standard banner size or 300x50 may be served, and the loaded view is added into
    // adView.
    val adLoader = AdLoader.Builder(root.context, adUnit)
        .withAdListener(adListener)
        .forAdManagerAdView({ adManagerAdView: AdManagerAdView ->
            adView.addView(adManagerAdView)
        }, adSize, AdSize(300, 50))
        .withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build()).build()

    adLoader.loadAd(getAdRequest(keywords))
}

/**
 * Non-extension form that always passes empty keywords.
 */
fun showBannerAd(binding: IncludeBannerAdsBinding, adUnit: String?) = binding.showBannerAd(adUnit)

fun Activity.showInterstitialAd(adUnit: String) {
    if(UserProfile.isAdsFreeExperience){
        return
    }
    if(adUnit.isEmpty()) return

    InterstitialAd.load(
        this,
        adUnit,
        getAdRequest(),
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The ad is shown as soon as it loads, on the activity this was called on; a
                // failed load is only logged.
                interstitialAd.show(this@showInterstitialAd)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e("Interstitial failed", loadAdError.message)
            }
        }
    )
}

/**
 * Both "k" and "pos" are always sent, even when they are the empty defaults.
 */
fun getAdRequest(keywords: List<String> = emptyList(), pos: String = ""): AdManagerAdRequest {
    return AdManagerAdRequest.Builder()
                .setPublisherProvidedId(UserProfile.userPPID)
                .addCustomTargeting("k", keywords)
                .addCustomTargeting("pos", pos)
                .build()
}

fun fillBlockWithAdCards(list: List<Block>): List<Block> {
    if(UserProfile.isAdsFreeExperience){
        return list
    }
    // Only the list is copied; banner cards are inserted into the same Block objects the caller
    // passed.
    val blocks = list.toMutableList()
    val adDisplayType = MonetizationConfig.bannerAdIntervalDisplay
    val adEveryCard = MonetizationConfig.bannerAdInterval
    blocks.forEach { block ->
        if(block.shouldIncludeAds()) {
            if (adDisplayType == "assets") {
                // Insert a banner card after every adEveryCard assets
                var cardCount = 0
                var i = 0
                // Using <= lets a banner land at the very end. With adEveryCard 3 and assets
                // a0..a6, the result is a0 a1 a2 B a3 a4 a5 B a6. adEveryCard must be non-zero,
                // because the modulo runs once cardCount is above 0.
                while (i <= block.assets.size) {
                    var mod = -1
                    if (cardCount > 0) {
                        mod = cardCount % adEveryCard
                    }
                    if (mod == 0) {
                        if (i > 0) {
                            block.assets.add(i, createBannerCard())
                            i++
                        }
                        cardCount = 0
                    }
                    cardCount++
                    if (block.assets.size == 1 && cardCount == adEveryCard) {
                        block.assets.add(block.assets.size, createBannerCard())
                        break
                    }
                    i++
                }
            }
            if (adDisplayType == "manual") {
                val cardsToSkip = block.adInterval
                var i = 0
                // An interval of zero or less leaves the block unchanged. With 2 and assets
                // a0..a4, the result is a0 a1 B a2 a3 B a4.
                if (cardsToSkip > 0) {
                    while (i < block.assets.size + 1) {
                        if (i > 0) {
                            block.assets.add(i, createBannerCard())
                            i++
                        }
                        i += cardsToSkip
                    }
                }
            }
        }
    }
    return blocks
}

private fun createBannerCard(): Card {
    val card = Card()
    // Only the "banner" style marks these cards; they carry no other data.
    card.styleDefinition = "banner"
    return card
}

fun RelativeLayout.showCIOBanner(elementId: String) {
    // Adds no view unless Customer.io is enabled and both the API key and the site id are
    // non-empty.
    if(!CustomizationConfig.enableCustomerIO() || CustomizationConfig.customerIOApiKey.isEmpty() || CustomizationConfig.customerIOSiteId.isEmpty()) {
        return
    }
    try {
        val inAppView = InlineInAppMessageView(context)
        addView(inAppView)
        inAppView.setActionListener(object : InlineMessageActionListener {
            override fun onActionClick(
                message: InAppMessage,
                actionValue: String,
                actionName: String
            ) {
                Log.d("CIOAction", "$actionName/$actionValue")
                if(actionValue.isNotEmpty()){
                    // For example, "a_b-c" becomes "ab?uuid=c".
                    val url = actionValue.replace("_", "").replace("-", "?uuid=")
                    // Runs on a new IO scope that no lifecycle owns, so the call continues even if
                    // this view goes away.
                    CoroutineScope(Dispatchers.IO).launch {
                        openActionUrl(url)
                    }
                }
            }
        })
        inAppView.setElementId(elementId)
    } catch (ex: Exception){
        ex.printStackTrace()
    }
}

/**
 * The JvmName is needed because this function and the extension would otherwise both compile to
 * showCIOBanner(RelativeLayout, String).
 */
@JvmName("showCIOBannerIn") fun showCIOBanner(view: RelativeLayout, elementId: String) = view.showCIOBanner(elementId)
