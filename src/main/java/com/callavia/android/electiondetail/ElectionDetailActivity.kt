/*
 * Shows the detail screen for a single election item. A caller starts it through
 * openElectionDetails, which puts the id into the intent. onCreate then styles the action bar from
 * CustomizationConfig, passes that id to the view model's loadItem and observes three LiveData
 * streams: loading state, errors and the loaded ElectionStats. Each ElectionStats value goes to
 * setData, which fills one of three layouts and the HTML description. Errors are shown as a toast
 * and then handed back through consumeError.
 */
package com.callavia.android.electiondetail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.isVisible
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.ActivityElectionDetailBinding
import com.callavia.android.utilities.applyScreenInsets
import com.callavia.android.utilities.loadImage
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ElectionDetailActivity : Hilt_ElectionDetailActivity() {
    private val viewModel by viewModels<ElectionDetailViewModel>()
    lateinit var binding: ActivityElectionDetailBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityElectionDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Apply the screen insets.
        binding.root.applyScreenInsets(binding.clActionBar)

        binding.root.setBackgroundColor(CustomizationConfig.articleBackgroundColor)

        binding.clActionBar.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
        binding.ivBack.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivBack.setOnClickListener { finish() }
        ProfileConfig.loadHeader(binding.ivLogo)

        // Fetch the intent and extract the election id.
        if (intent.hasExtra(ISSUE_ID)) {
            // getStringExtra can return null even when hasExtra is true, for example if the extra
            // was stored with another type, so null is turned into an empty string before
            // loadItem.
            intent.getStringExtra(ISSUE_ID).let {
                viewModel.loadItem(it ?: "")
            }
        }

        // Observe the changes in boolean variable.
        viewModel.isLoading.observe(this) {
            binding.progressBar.isVisible = it
        }
        // Observe Errors
        viewModel.errorMessage.observe(this) {
            it?.let {
                Toast.makeText(
                    this,
                    it,
                    Toast.LENGTH_LONG
                ).show()
                // Reports the error as handled only after the toast is shown, and only for
                // non-null values, because the null check above skips cleared values.
                viewModel.consumeError()
            }
        }
        //Observe Election details
        viewModel.electionStats.observe(this) {
            setData(it)
        }
    }


    /**
     * Makes exactly one of the three containers visible. The others are never hidden here, so they
     * keep the visibility set in the layout.
     */
    private fun setData(election: ElectionStats) {

        // The type check comes before isVerticalPreview, so a candidate item uses the candidate
        // layout even if its preview is vertical.
        if (election.type == "candidate") {
            binding.clCandidate.isVisible = true
            binding.tvCandidateName.text = election.title
            binding.tvCandidateName.setTextColor(CustomizationConfig.articleTextColor)
            binding.ivCandidate.loadImage(
                election.previewUrl
            )

        } else if (election.isVerticalPreview) {
            binding.clVertical.isVisible = true
            binding.tvVerticalTitle.text = election.title
            binding.tvVerticalTitle.setTextColor(CustomizationConfig.articleTextColor)
            binding.ivVertical.loadImage(
                election.previewUrl
            )

        } else {
            binding.clHorizontal.isVisible = true
            binding.tvHorizontalTitle.text = election.title
            binding.ivHorizontal.loadImage(
                election.previewUrl
            )
        }

        binding.divider.setBackgroundColor(CustomizationConfig.articleTextColor)
        binding.tvDescription.setTextColor(CustomizationConfig.articleTextColor)
        // FROM_HTML_MODE_COMPACT separates block elements with single line breaks, so paragraphs
        // in the description do not get blank lines between them.
        binding.tvDescription.text =
            Html.fromHtml(election.description, Html.FROM_HTML_MODE_COMPACT)

    }


    companion object {

        /**
         * This is the intent extra key that both openElectionDetails and onCreate use, so the two
         * stay in step.
         */
        const val ISSUE_ID = "id"


        /** Opens ElectionDetailActivity.
         *
         * @param context Context
         * @param id Id of the election to show.
         */
        fun openElectionDetails(context: Context, id: String) {
            val intent = Intent(context, ElectionDetailActivity::class.java)
            intent.putExtra(ISSUE_ID, id)
            // Starting an activity from a context that is not an Activity, such as an application
            // context, needs FLAG_ACTIVITY_NEW_TASK. Without it the platform throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

}
