/*
 * Shows a single article and wires its toolbar actions, paging, paywall and ads around an
 * ArticleDetailViewModel. onCreate styles the action bar, counts the view toward the interstitial
 * interval and asks the view model to load the article whose id came in the intent. The LiveData
 * observers then take over: an article emission records analytics and history, builds
 * previous/next paging over the BLOCK_ASSETS id list and runs the access check, while a contents
 * emission fills the RecyclerView with one of two adapters. Lifecycle callbacks recheck access on
 * start, report leaving the view on stop and pause or release the shared video player, and string
 * events arriving on the main thread close the screen or reload it.
 */
package com.callavia.android.articledetail

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.chartbeat.androidsdk.Tracker
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.adapters.ArticleDetailAdapter
import com.callavia.android.articledetail.adapters.ArticleDetailDynamicAdapter
import com.callavia.android.articledetail.model.Article
import com.callavia.android.databinding.ActivityArticleDetailBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.mediaplayer.AudioNotification
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.applyScreenInsets
import com.callavia.android.utilities.isNagPaywall
import com.callavia.android.utilities.share
import com.callavia.android.utilities.showBannerAd
import com.callavia.android.utilities.showInterstitialAd
import com.callavia.android.utilities.showMeterMessage
import com.callavia.android.utilities.showPaywall
import com.callavia.android.utilities.showUpgradeMessage
import com.callavia.android.utilities.verifyArticle
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint
class ArticleDetailActivity : Hilt_ArticleDetailActivity() {
    /**
     * Obtained through viewModels(), so it survives configuration changes and LiveData redelivers
     * the last article and contents to the observers set up after recreation.
     */
    private val viewModel: ArticleDetailViewModel by viewModels()
    /**
     * Kept so onStart can refresh the plain adapter's rows.
     */
    private var adapter: ArticleDetailAdapter? = null
    /**
     * Kept across contents emissions so later dynamic batches are added to the same adapter
     * instead of replacing it.
     */
    private var dynamicAdapter: ArticleDetailDynamicAdapter? = null

    companion object {
        /**
         * Intent extra keys; BLOCK_ASSETS is the ordered list of article ids used for
         * previous/next paging, and WHERE_FROM is forwarded to analytics.
         */
        const val ARTICLE_ID = "articleId"
        const val BLOCK_ASSETS = "blockAssets"
        const val WHERE_FROM = "whereFrom"
    }

    lateinit var binding: ActivityArticleDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before inflation so the inflated views resolve the serif or default article
        // theme.
        setTheme(if (CustomizationConfig.isArticleSerifFont) R.style.Theme_ArticleThemeSerif else R.style.Theme_ArticleTheme)
        binding = ActivityArticleDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applyScreenInsets(binding.clActionBar)

        binding.clActionBar.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
        binding.ivBack.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivBookmark.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivShare.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivNext.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivPrevious.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.tvTextSize.setTextColor(CustomizationConfig.navBarTextColor)
        binding.tvCount.setTextColor(CustomizationConfig.navBarTextColor)
        binding.ivHome.setColorFilter(CustomizationConfig.navBarTextColor)

        binding.ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        binding.ivShare.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "article_nav_share")
            // Sharing does nothing until an article has loaded.
            viewModel.article.value?.let { article -> article.share(this) }
        }

        binding.tvTextSize.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "article_nav_text")
            Prefs.increaseFontSetting()
            // The preference is increased first, and its new value is then pushed to the view
            // model so the content can resize.
            viewModel.updateTextSize(Prefs.getFontValue())
        }

        binding.ivBookmark.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "article_nav_bookmark")
            viewModel.article.value?.let { article ->
                DbUtil.toggleBookmark(article)
                // The icon is read back from DbUtil after the toggle, so it reflects the stored
                // state.
                updateBookmark(article)
            }
        }
        binding.ivHome.setOnClickListener {
            // Every subscriber receiving this event, this activity included, finishes in
            // onMessageEvent.
            EventBus.getDefault().post("close_all_articles")
        }

        // Runs once per activity creation, before any article is loaded.
        showInterstitialIfNeeded()

        // A missing extra loads with an empty id.
        val articleId = intent.getStringExtra(ARTICLE_ID) ?: ""
        // Load data
        viewModel.loadArticle(articleId)
        PromptUtil.triggerRedFastPrompt(this, "asset_viewed")
        setObservers()
        AudioNotification.dismissNotification(this)
    }

    private fun setObservers() {
        viewModel.isLoading.observe(this) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel.errorMessage.observe(this) {
            it?.let { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                // The error is consumed right after the toast because LiveData replays its last
                // value whenever an observer becomes active again.
                viewModel.consumeError()
            }
        }

        viewModel.article.observe(this) { article ->
            AnalyticsCollector.sendArticleEvent(this, article, intent.getStringExtra(WHERE_FROM) ?: "")
            DbUtil.saveArticleHistory(article)
            val bgColor =
                if (article.isImageCollection || article.isMixedMode)
                    CustomizationConfig.collectionBgColor
                else
                    CustomizationConfig.articleBackgroundColor
            binding.root.setBackgroundColor(bgColor)
            val blockAssets = intent.getStringArrayListExtra(BLOCK_ASSETS) ?: emptyList()
            if (blockAssets.isNotEmpty()) {
                // Example with three ids and the current one second: idx is 1, the count reads
                // 2/3, previous loads id 0 and next loads id 2. An id not in the list gives idx
                // -1, which shows 0/3, hides previous and makes next load the first id.
                val idx = blockAssets.indexOf(viewModel.article.value?.id ?: "")
                binding.clNavigation.visibility = View.VISIBLE
                binding.tvCount.text = "${idx + 1}/${blockAssets.size}"
                if (idx > 0) {
                    binding.ivPrevious.visibility = View.VISIBLE
                    // Listeners are rebound on each emission so they capture the current idx.
                    binding.ivPrevious.setOnClickListener {
                        viewModel.loadArticle(blockAssets[idx - 1])
                    }
                } else {
                    binding.ivPrevious.visibility = View.GONE
                }

                if (idx < blockAssets.size - 1) {
                    binding.ivNext.visibility = View.VISIBLE
                    binding.ivNext.setOnClickListener {
                        viewModel.loadArticle(blockAssets[idx + 1])
                    }
                } else {
                    binding.ivNext.visibility = View.GONE
                }

            } else {
                binding.clNavigation.visibility = View.GONE
            }

            updateBookmark(article)
            verifyAccess(article)
        }

        viewModel.articleContents.observe(this) { contents ->
            val layoutManager = LinearLayoutManager(this)
            binding.rvContent.layoutManager = layoutManager
            binding.rvContent.setItemViewCacheSize(100)
            when (contents.firstOrNull()?.assetType) {
                "article_dynamic_header" -> {
                    // The safe call yields null while no dynamic adapter exists, so the adapter is
                    // created and attached only on the first dynamic batch.
                    val result = dynamicAdapter?.addItems(contents)
                    // no existing adapter took the items, create a new one
                    if (result == null) {
                        dynamicAdapter = ArticleDetailDynamicAdapter(false, viewModel)
                        dynamicAdapter?.addItems(contents)
                        binding.rvContent.adapter = dynamicAdapter
                    }
                }
                else -> {
                    // Plain contents always replace the previous adapter.
                    adapter = ArticleDetailAdapter(contents, viewModel)
                    binding.rvContent.adapter = adapter
                }
            }
        }
    }

    /**
     * Runs on each article emission and again in onStart. Without access, the restricted area
     * shows either an upgrade nag or a paywall. With access, it hides that area, adds a meter
     * message when one is present and loads the sticky banner.
     */
    private fun verifyAccess(article: Article) {
        //Check Paywall Status
        val result = article.verifyArticle()
        if (!result.access) {
            if (isNagPaywall(result)) {
                showUpgradeMessage(binding.clRestricted, result, article.id)
            } else {
                showPaywall(binding.clRestricted, result, article.id)
            }
        } else {
            binding.clRestricted.root.visibility = View.GONE
            if (!result.message.isNullOrEmpty()) {
                showMeterMessage(binding.clRestricted, result)
            }
            // Reads the view model's current article rather than the parameter, falling back to an
            // empty Article.
            val currentArticle = viewModel.article.value ?: Article()
            binding.includeAd.showBannerAd(MonetizationConfig.getArticleStickyAdUnit(currentArticle), currentArticle.keywords)
        }
    }

    private fun updateBookmark(article: Article) {
        binding.ivBookmark.setImageResource(if (DbUtil.isBookmarked(article.id)) R.drawable.bookmark_fill else R.drawable.bookmark)
    }

    /**
     * With an interval of 3, views 1 and 2 show nothing, view 3 shows the ad and resets the
     * counter to 0. An interval of 0 or less disables the ad and also keeps the modulo from
     * dividing by zero.
     */
    private fun showInterstitialIfNeeded() {
        // setup interstitial ad
        AppConfig.articleViewCount++

        if (MonetizationConfig.interstitialAdInterval > 0 && AppConfig.articleViewCount % MonetizationConfig.interstitialAdInterval == 0) {
            showInterstitialAd(MonetizationConfig.interstitialAdUnit)
            AppConfig.articleViewCount = 0
        }
    }

    override fun onStart() {
        super.onStart()
        // Only the plain adapter is rebound here. Bookmark and access are rechecked because they
        // may have changed on another screen.
        adapter?.notifyDataSetChanged()
        viewModel.article.value?.let {
            updateBookmark(it)
            verifyAccess(it)
        }
    }

    override fun onStop() {
        super.onStop()
        // Chartbeat is told the view was left only when it is enabled and an article is loaded.
        // Any exception is printed and not rethrown.
        if (CustomizationConfig.enableChartBeatAnalytics())
            viewModel.article.value?.let {
                try {
                    Tracker.userLeftView(it.url)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }


    override fun onDestroy() {
        // Flags are set and the player is released before super.onDestroy.
        PromptUtil.setArticleRead(true)
        VideoPlayer.releasePlayer()
        super.onDestroy()
    }

    override fun onPause() {
        VideoPlayer.pauseVideo()
        super.onPause()
    }

    /**
     * Delivered on the main thread, so the handler can touch views and finish directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        when (event) {
            "close_all_articles" -> finish()
            "ad_free_acquired" -> {
                // The ad container is hidden and the article whose id came in the launching intent
                // is reloaded.
                binding.includeAd.root.visibility = View.GONE
                val articleId = intent.getStringExtra(ARTICLE_ID) ?: ""
                // Load data
                viewModel.loadArticle(articleId)
            }
        }
    }
}
