/*
 * Shows the onboarding screen that invites the user to pick topics. Its header, description and
 * button texts come from NavigationConfig, and empty values keep the layout defaults. Empty CTR
 * strings hide their views instead. Pressing the button triggers a prompt keyed
 * "onboarding_topics_enable" and then asks the activity-scoped OnboardingViewModel to show the
 * topic list directly. There is no permission step and no loading signal to wait for.
 */
package com.callavia.android.onboarding.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.databinding.FragmentSelectTopicsBinding
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.loadImage

class SelectTopicsFragment : Fragment(R.layout.fragment_select_topics) {
    lateinit var binding: FragmentSelectTopicsBinding
    private lateinit var viewModel: OnboardingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSelectTopicsBinding.bind(view)
        // Taken from the activity so that the showFragment request reaches the same view model the
        // other onboarding screens use.
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        with(binding) {
            if (NavigationConfig.topicsHeaderTitle.isNotEmpty()) {
                tvHeader.text = NavigationConfig.topicsHeaderTitle
            }
            if (NavigationConfig.topicsHeaderDescription.isNotEmpty()) {
                tvDescription.text = NavigationConfig.topicsHeaderDescription
            }
            loadImage(ivCover, NavigationConfig.topicsImageUrl)
            if (NavigationConfig.topicsButtonText.isNotEmpty()) {
                bSign.text = NavigationConfig.topicsButtonText
            }

            // The icon background is tinted with the configured button color.
            ivIcon.backgroundTintList =
                ColorStateList.valueOf(CustomizationConfig.buttonColor)

            if (NavigationConfig.topicsCtrTitle.isNotEmpty()) {
                tvCtrTitle.text = NavigationConfig.topicsCtrTitle
            } else {
                tvCtrTitle.visibility = View.GONE
            }

            if (NavigationConfig.topicsCtrSubtitle.isNotEmpty()) {
                tvCtrSubTitle.text = NavigationConfig.topicsCtrSubtitle
            } else {
                tvCtrSubTitle.visibility = View.GONE
            }
            CustomizationConfig.setSelectedColors(binding.bSign)
            binding.bSign.setOnClickListener {
                PromptUtil.triggerRedFastPrompt(
                    it.context,
                    "onboarding_topics_enable"
                )
                // Navigates right after the prompt call, with no check or waiting step in between.
                viewModel.showFragment(OnboardingFragment.TOPIC_LIST_FRAGMENT)

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sent on each resume, including when the user comes back to this screen.
        AnalyticsCollector.sendScreenEvent("Onboarding (Topics)")
    }
}
