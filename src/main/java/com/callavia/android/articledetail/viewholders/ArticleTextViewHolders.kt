/*
 * Binds the article detail rows for the header, text or HTML blocks, quotes, the notification
 * prompt and embedded web content, each from one ArticleContents item and the detail view model.
 * Every holder first fills its views from the item, then applies the shared text colour from
 * ArticleRowHolder. Most holders also call followTextSize, which registers its size observer only
 * on a holder's first bind, so a recycled holder keeps that first set of views. Rows with nothing
 * to show are collapsed through showRow, and a later bind of the same holder can show them again.
 */
package com.callavia.android.articledetail.viewholders

import androidx.core.app.NotificationManagerCompat
import androidx.core.view.isGone
import com.callavia.android.R
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetHeaderBinding
import com.callavia.android.databinding.ArticleAssetNotificationPromptsBinding
import com.callavia.android.databinding.ArticleAssetQuoteBinding
import com.callavia.android.databinding.ArticleAssetTextBinding
import com.callavia.android.databinding.ArticleAssetWebviewBinding
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.network.createYoutubeEmbedUrl
import com.callavia.android.utilities.setClickableHtml

/** The article's headline, byline, time and lead image. */
class ArticleHeaderViewHolder(private val binding: ArticleAssetHeaderBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // Takes the item's first article and falls back to the view model's current article; with
        // neither, the views keep whatever they showed before.
        val article = item.articles.firstOrNull() ?: viewModel.article.value ?: return
        binding.tvTitle.text = article.title
        binding.tvTitle.isGone = article.hideHeadlines
        binding.tvByline.setClickableHtml(article.byline)
        // The byline is hidden either when details are hidden or when there is no byline text.
        binding.tvByline.isGone = article.hide_details || article.byline.isEmpty()
        binding.tvDate.text = formatDate(article.startTime)
        binding.tvDate.isGone = article.hide_details
        // Video and audio show their picture in their player row.
        binding.ivPreview.loadImage(article.previewUrl.takeIf { article.type != "video" && article.type != "audio" }, true)
        textColor(viewModel, binding.tvTitle, binding.tvByline, binding.tvDate)
        // Sizes are given at the default setting and shift with the reader's size, so a text size
        // of 17 shows the title at 17 - 15 + 24 = 26.
        followTextSize(viewModel, binding.tvTitle to 24, binding.tvByline to 13, binding.tvDate to 13)
    }
}

/** A paragraph or a block of HTML (a list's items one per line); an empty one collapses. */
open class ArticleTextViewHolder(private val binding: ArticleAssetTextBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val content = item.content
        // Takes the first non-empty of content and html, then the list items. For example, with
        // both empty and items ["a", "b"], the result is "• a<br>• b".
        val html = content.content.ifEmpty { content.html }.ifEmpty { content.items.joinToString("<br>") { "• $it" } }
        // Blank HTML, such as whitespace only, collapses the row; because the row is shown again
        // otherwise, a recycled holder is not left collapsed.
        showRow(html.isNotBlank())
        binding.tvText.setClickableHtml(html)
        textColor(viewModel, binding.tvText)
        followTextSize(viewModel, binding.tvText to 15)
    }
}

/** A dynamic collection's own text. */
class ArticleDynamicTextViewHolder(binding: ArticleAssetTextBinding) : ArticleTextViewHolder(binding)

class ArticleQuoteViewHolder(private val binding: ArticleAssetQuoteBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The quote body is the item's content, and its title serves as the source line under it.
        binding.tvQuote.setClickableHtml(item.content.content)
        binding.tvSource.text = item.content.title
        binding.tvSource.isGone = item.content.title.isEmpty()
        textColor(viewModel, binding.tvQuote, binding.tvSource)
        followTextSize(viewModel, binding.tvQuote to 20, binding.tvSource to 13)
    }
}

/** Asks to turn on notifications; collapses once they are on. */
class ArticleNotificationsViewHolder(private val binding: ArticleAssetNotificationPromptsBinding) :
    ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val context = itemView.context
        // The row is shown only while notifications are disabled; this is checked on each bind, so
        // a change made elsewhere appears on the next bind.
        showRow(!NotificationManagerCompat.from(context).areNotificationsEnabled())
        binding.tvTitle.text = item.content.title.ifEmpty { context.getString(R.string.notification_prompt_title) }
        binding.tvMessage.text = item.content.content.ifEmpty { context.getString(R.string.notification_prompt_message) }
        binding.bEnable.setOnClickListener {
            // Only a grant collapses the row; a refusal leaves the prompt in place.
            itemView.activity().checkNotificationPermission { granted -> if (granted) showRow(false) }
        }
        textColor(viewModel, binding.tvTitle, binding.tvMessage)
    }
}

/** Embedded HTML (tables, posts, footers) or a YouTube video in a web view. */
class ArticleWebViewHolder(private val binding: ArticleAssetWebviewBinding) : ArticleRowHolder(binding.root) {
    override fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel) {
        val content = item.content
        val html = if (item.assetType == "youtube") {
            // The video reference is the first non-empty of url, resourceUrl and remote_video_id,
            // and it becomes the iframe's src.
            val embed = content.url.ifEmpty { content.resourceUrl }.ifEmpty { content.remote_video_id }.createYoutubeEmbedUrl()
            "<iframe width=\"100%\" height=\"215\" src=\"$embed\" frameborder=\"0\" allowfullscreen></iframe>"
        } else {
            // Non-YouTube items use their html and fall back to their content text.
            content.html.ifEmpty { content.content }
        }
        binding.webView.settings.javaScriptEnabled = true
        // A fresh client is set on every bind, so a recycled holder's web view never keeps the
        // previous row's client.
        binding.webView.webViewClient = ArticleWebViewClient(binding.webView)
        // The HTML loads against AdminConfig.baseUrl, so relative links and resources in it
        // resolve against that address.
        binding.webView.loadDataWithBaseURL(AdminConfig.baseUrl, html, "text/html", "utf-8", null)
    }
}
