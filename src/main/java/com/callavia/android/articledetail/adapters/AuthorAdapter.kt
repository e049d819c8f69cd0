/*
 * Lists an article's authors, with each row showing a name, an optional title, an avatar and a
 * follow toggle whose state is kept in Prefs. Binding reads the follow state from Prefs. Tapping
 * the toggle flips it there, logs the change to analytics and calls notifyItemChanged, so the row
 * is bound again and shows the new state. Tapping anywhere else on the row opens AuthorActivity
 * for that author.
 */
package com.callavia.android.articledetail.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ArticleItemAuthorBinding
import com.callavia.android.db.Prefs
import com.callavia.android.search.model.Author
import com.callavia.android.search.ui.AuthorActivity
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.loadImage

class AuthorAdapter(private val authors: List<Author>) : RecyclerView.Adapter<AuthorAdapter.AuthorHolder>() {

    class AuthorHolder(val binding: ArticleItemAuthorBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorHolder {
        return AuthorHolder(ArticleItemAuthorBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int {
        return authors.size
    }

    override fun onBindViewHolder(holder: AuthorHolder, position: Int) {
        val author = authors[position]
        // First and last name are joined by one space, so an empty part leaves a leading or
        // trailing space.
        holder.binding.tvName.text = String.format("%s %s", author.firstName, author.lastName)
        // The size comes from Prefs with 14 as the base value, or 12 for the title, in the unit
        // returned by Prefs.getTypedValue.
        holder.binding.tvName.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(14).toFloat())
        holder.binding.tvName.setTextColor(CustomizationConfig.articleTextColor)
        if (author.title.isNotEmpty()) {
            holder.binding.tvTitle.visibility = View.VISIBLE
            holder.binding.tvTitle.text = author.title
            holder.binding.tvTitle.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(12).toFloat())
        } else {
            holder.binding.tvTitle.visibility = View.GONE
        }
        holder.binding.ivAvatar.loadImage(author.avatarUrl, true)
        if (Prefs.isAuthorFollowed(author.id)) {
            holder.binding.tvFollow.setText(R.string.following)
            holder.binding.ivFollow.setImageResource(R.drawable.ic_check_circle)
        } else {
            holder.binding.tvFollow.setText(R.string.follow_for_latest)
            holder.binding.ivFollow.setImageResource(R.drawable.ic_notifications)
        }
        holder.binding.tvFollow.setOnClickListener {
            // The follow state is read again at tap time instead of being taken from bind, so
            // repeated taps alternate between follow and unfollow.
            if (Prefs.isAuthorFollowed(author.id)) {
                Prefs.unfollowAuthor(author.id)
                AnalyticsCollector.followAuthor(author.id, false, "Article detail")
            } else {
                Prefs.followAuthor(author.id)
                AnalyticsCollector.followAuthor(author.id, true, "Article detail")
            }
            // The captured position stays valid because the adapter never changes its authors
            // list.
            notifyItemChanged(position)
        }
        holder.itemView.setOnClickListener {
            AuthorActivity.launchNewInstance(holder.itemView.context, author)
        }
    }



}
