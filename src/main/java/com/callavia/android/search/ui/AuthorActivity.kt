/*
 * Profile screen for one author, opened through launchNewInstance with the Author parcelled into
 * the intent. onCreate styles the views from CustomizationConfig and shows the passed author at
 * once. It then asks AuthorViewModel for the server profile and the author's items, whose LiveData
 * observers refresh the header and the list. The author field holds the passed object until the
 * server profile arrives and replaces it, and both the follow toggle and its label read that
 * field. Follow state lives in Prefs, not in the view model, and is read again each time the label
 * is drawn.
 */
package com.callavia.android.search.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActivityAuthorBinding
import com.callavia.android.db.Prefs
import com.callavia.android.search.adapter.SearchAdapter
import com.callavia.android.search.model.Author
import com.callavia.android.search.viewmodel.AuthorViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.applyScreenInsets
import com.callavia.android.utilities.loadImage
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AuthorActivity : Hilt_AuthorActivity() {
    companion object {
        private const val AUTHOR = "author"

        /**
         * This puts the author into the intent under the same key that onCreate reads it back
         * from.
         */
        fun launchNewInstance(context: Context, author: Author) {
            val intent = Intent(context, AuthorActivity::class.java)
            intent.putExtra(
                AUTHOR, author
            )
            context.startActivity(intent)
        }
    }

    lateinit var binding: ActivityAuthorBinding
    private val viewModel: AuthorViewModel by viewModels()
    /**
     * The adapter is created with the field so it can be attached in onCreate before any items
     * arrive; setItems fills it later.
     */
    private var adapter: SearchAdapter = SearchAdapter(listUse = "liked_author")

    /**
     * This is null when the intent lacks an author. In that case no profile is fetched and the
     * follow button does nothing.
     */
    private var author: Author? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAuthorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.root.applyScreenInsets(binding.clActionBar)

        binding.root.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.clActionBar.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)

        binding.ivBack.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivBack.setOnClickListener { finish() }

        ProfileConfig.loadHeader(binding.ivLogo)

        binding.tvName.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvByline.setTextColor(CustomizationConfig.sectionTextColor)

        binding.tvFollow.setOnClickListener { toggleFollow() }

        binding.rvRecentlyPublished.layoutManager = LinearLayoutManager(this)
        binding.rvRecentlyPublished.adapter = adapter

        author = intent.getParcelableExtra(AUTHOR)
        // The header is filled from the intent data first, so the screen is not blank while the
        // server calls run.
        author?.let {
            binding.tvName.text = String.format("%s %s", it.firstName, it.lastName)
            binding.tvByline.text = it.title
            binding.ivAvatar.loadImage(it.avatarUrl)

            setFollowButtonText()

            viewModel.getAuthorProfile(authorId = it.id)
            viewModel.getAuthorsItems(authorId = it.id)

            AnalyticsCollector.sendScreenEvent("Profile:${it.id}")
        }

        viewModel.isLoading.observe(this) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        // consumeError clears the message after it is shown, so LiveData does not hand the same
        // message to a later observer, such as one added after recreation.
        viewModel.errorMessage.observe(this) { errorMessage ->
            errorMessage?.let {
                DialogSimpleMessage.create(it, supportFragmentManager)
                viewModel.consumeError()
            }
        }

        viewModel.authorItems.observe(this) { items ->
            adapter.setItems(items)
        }

        // mostly just populate UI more. We still get passed an author object above.
        viewModel.author.observe(this) { authorFromServer ->
            author = authorFromServer
            authorFromServer.let {
                // author was just set to the server object, so the fallback is the server's
                // screenName. For example, with firstName "", screenName "sam" and lastName "Lee",
                // the name reads "sam Lee".
                val displayFirst = it.firstName.ifEmpty { author?.screenName }
                binding.tvName.text = String.format("%s %s", displayFirst, it.lastName)
                // The byline falls back to the title when empty, which matches what the intent
                // data showed.
                val bylineToUse = it.byline.ifEmpty { it.title }
                binding.tvByline.text = bylineToUse

                // An empty server avatar keeps the image already loaded from the intent.
                if (it.avatarUrl.isNotEmpty()) {
                    binding.ivAvatar.loadImage(it.avatarUrl)
                }
            }
        }
    }

    /**
     * Flips the stored follow state, logs the new value along with its source screen, and redraws
     * the label so it matches Prefs.
     */
    private fun toggleFollow() {
        author?.let { auth ->
            if (Prefs.isAuthorFollowed(auth.id)) {
                Prefs.unfollowAuthor(auth.id)
                AnalyticsCollector.followAuthor(auth.id, false, "Profile page")
            } else {
                Prefs.followAuthor(auth.id)
                AnalyticsCollector.followAuthor(auth.id, true, "Profile page")
            }
            setFollowButtonText()
        }
    }

    /**
     * This runs after the first fill and after each toggle, but not when a server profile arrives.
     */
    private fun setFollowButtonText() {
        author?.let { author ->
            val isFollowing = Prefs.isAuthorFollowed(author.id)
            if (isFollowing) {
                binding.tvFollow.setText(R.string.following)
                binding.ivFollow.setImageResource(R.drawable.ic_check_circle)
            } else {
                binding.tvFollow.setText(R.string.follow_for_latest)
                binding.ivFollow.setImageResource(R.drawable.ic_notifications)
            }
        }
    }
}
