package com.callavia.android.articledetail.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.openAsset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** A row of the article adapters. */
interface ArticleContentViewHolder {
    fun bindViewHolder(item: ArticleContents, viewModel: ArticleDetailViewModel)
}

/** Base of the article rows. */
abstract class ArticleRowHolder(view: View) : RecyclerView.ViewHolder(view), ArticleContentViewHolder {
    private var followsTextSize = false

    /**
     * Keeps [views] at the reader's text size, each given with its size at the default setting
     * (body text is 15), from now on.
     */
    protected fun followTextSize(viewModel: ArticleDetailViewModel, vararg views: Pair<TextView, Int>) {
        if (followsTextSize) return
        followsTextSize = true
        viewModel.textSize.observe(itemView.activity()) { size ->
            views.forEach { (view, base) -> view.setTextSize(Prefs.getTypedValue(), (size - 15 + base).toFloat()) }
        }
    }

    /** Shows or collapses the whole row. */
    protected fun showRow(show: Boolean) {
        itemView.isGone = !show
        itemView.layoutParams = itemView.layoutParams.apply { height = if (show) ViewGroup.LayoutParams.WRAP_CONTENT else 0 }
    }

    /** The article's text colour, or the collection caption colour on a collection's dark ground. */
    protected fun textColor(viewModel: ArticleDetailViewModel): Int {
        val article = viewModel.article.value
        return if (article != null && (article.isImageCollection || article.isMixedMode))
            CustomizationConfig.collectionCaptionTextColor else CustomizationConfig.articleTextColor
    }

    protected fun textColor(viewModel: ArticleDetailViewModel, vararg views: TextView) =
        views.forEach { it.setTextColor(textColor(viewModel)) }
}

internal fun View.openArticle(article: Article) =
    openAsset(context = context, id = article.id, assetType = article.type, method = "article_detail", url = article.url)

/** An ISO 8601 time as a local date and time; any other text as it is. */
internal fun formatDate(time: String): String = try {
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(time)!!)
} catch (e: Exception) {
    time
}

/** A headline card of [article] in [color] that opens it. */
internal fun CardHeadlineWithPreviewBinding.bindCard(article: Article, color: Int) {
    tvTitle.text = article.title
    tvSummary.text = article.summary
    tvSummary.isGone = article.summary.isEmpty()
    tvDate.text = formatDate(article.startTime)
    listOf(tvTitle, tvSummary, tvDate).forEach { it.setTextColor(color) }
    ivPreview.loadImage(article.previewUrl.ifEmpty { article.resourceUrl }, true)
    root.setOnClickListener { it.openArticle(article) }
}

/** Headline cards of articles in [color]; [width] in pixels, or the parent's width when 0. */
internal class CardsAdapter(private val articles: List<Article>, private val color: Int, private val width: Int = 0) :
    RecyclerView.Adapter<CardsAdapter.Holder>() {
    class Holder(val binding: CardHeadlineWithPreviewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = CardHeadlineWithPreviewBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        if (width > 0) binding.root.layoutParams.width = width
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.binding.bindCard(articles[position], color)

    override fun getItemCount(): Int = articles.size
}
