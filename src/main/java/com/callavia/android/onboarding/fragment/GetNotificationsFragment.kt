/*
 * Shows the onboarding screen that asks the user to allow push notifications. Its header,
 * description, button and CTR texts and its cover image come from NavigationConfig. Pressing the
 * button triggers a prompt keyed "onboarding_allow_push" and asks the hosting activity to check
 * notification permission. On a grant it either starts a subscription through the activity-scoped
 * OnboardingViewModel or moves straight on when Prefs shows a token already registered. The view
 * model's loadingSuccess signal then drives the move to the notification list, after which the
 * success is consumed.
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
import com.callavia.android.databinding.FragmentGetNotificationsBinding
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImage

class GetNotificationsFragment : Fragment(R.layout.fragment_get_notifications) {
    lateinit var binding: FragmentGetNotificationsBinding
    private lateinit var viewModel: OnboardingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentGetNotificationsBinding.bind(view)
        // Scoped to the activity rather than the fragment, so this instance is shared with the
        // other onboarding fragments in that activity.
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)
        with(binding) {
            // An empty config string leaves the layout's own text in place rather than blanking
            // the view.
            if (NavigationConfig.notificationHeaderTitle.isNotEmpty()) {
                tvHeader.text = NavigationConfig.notificationHeaderTitle
            }
            if (NavigationConfig.notificationHeaderDescription.isNotEmpty()) {
                tvDescription.text = NavigationConfig.notificationHeaderDescription
            }
            loadImage(ivCover, NavigationConfig.notificationImageUrl)
            if (NavigationConfig.notificationButtonText.isNotEmpty()) {
                bSign.text = NavigationConfig.notificationButtonText
            }

            ivIcon.backgroundTintList =
                ColorStateList.valueOf(CustomizationConfig.buttonColor)

            // Unlike the header texts, an empty CTR string hides the view entirely, so no blank
            // gap is left.
            if (NavigationConfig.notificationCtrTitle.isNotEmpty()) {
                tvCtrTitle.text = NavigationConfig.notificationCtrTitle
            } else {
                tvCtrTitle.visibility=View.GONE
            }

            if (NavigationConfig.notificationCtrSubtitle.isNotEmpty()) {
                tvCtrSubTitle.text = NavigationConfig.notificationCtrSubtitle
            } else {
                tvCtrSubTitle.visibility=View.GONE
            }
            CustomizationConfig.setSelectedColors(binding.bSign)
            binding.bSign.setOnClickListener {
                PromptUtil.triggerRedFastPrompt(
                    it.context,
                    "onboarding_allow_push"
                )

                // The callback acts only on a grant, so a denied permission leaves the user on
                // this screen with nothing else happening.
                binding.root.activity()
                    .checkNotificationPermission { isPermissionAllowed ->
                        if (isPermissionAllowed) {
                            subscribeToNotifications()
                        }
                    }
            }
        }

        // Observe ViewModel - move to next
        viewModel.loadingSuccess.observe(viewLifecycleOwner) { isSuccess ->
            if (isSuccess) {
                // Reached after subscribeToNotifications starts a subscription, so the screen
                // advances only once loading reports success.
                viewModel.showFragment(OnboardingFragment.NOTIFICATION_LIST_FRAGMENT)
                // The success is consumed right after navigating so the same success value is not
                // acted on twice, for example when a recreated view observes again.
                viewModel.consumeSuccess()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen logs the screen event again.
        AnalyticsCollector.sendScreenEvent("Onboarding (Notifications)")
    }

    private fun subscribeToNotifications() {
        // With a token already registered, subscribing is skipped and the list is shown at once;
        // otherwise navigation waits for the loadingSuccess observer.
        if (!Prefs.isFirebaseTokenRegistered()) viewModel.subscribeToNotifications()
        else viewModel.showFragment(OnboardingFragment.NOTIFICATION_LIST_FRAGMENT)

    }
}
