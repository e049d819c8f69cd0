/*
 * Builds the onboarding subscription screen. It fills its texts, image and optional details
 * section from NavigationConfig, asks UserViewModel for offers and shows them as a list or a grid.
 * Tapping subscribe asks UserViewModel for billing parameters, and the billingFlow observer then
 * launches billing with this activity. A completed purchase shows a success dialog whose dismissal
 * switches the shared OnboardingViewModel to the notification fragment. A failed authentication
 * offers the login flow and sets a flag, so the next onResume shows that same success dialog.
 */
package com.callavia.android.onboarding.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentSubscribeBinding
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.adapters.ProductAdapter
import com.callavia.android.user.adapters.ProductSquareAdapter
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.isDeviceTablet
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.setClickableHtml
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SubscribeFragment : Hilt_SubscribeFragment() {

    /**
     * Assigned only in onCreateView, so toggleDetails and populateButtons must not run before the
     * view is inflated.
     */
    lateinit var binding: FragmentSubscribeBinding

    /**
     * Scoped to this fragment, while viewModel is taken from the activity so its state is shared
     * with anything else that gets it from the same activity.
     */
    private val userViewModel: UserViewModel by viewModels()
    private lateinit var viewModel: OnboardingViewModel

    /**
     * Set only after the login prompt is shown, and cleared by onResume when it shows the success
     * dialog, so that dialog appears once per prompt.
     */
    private var waitingForLogin = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val activity = requireActivity()
        // Uses the activity as owner, so isLoading and showFragment reach the same
        // OnboardingViewModel instance the activity's other fragments get.
        viewModel = ViewModelProvider(activity).get(OnboardingViewModel::class.java)

        binding = FragmentSubscribeBinding.inflate(inflater, container, false)

        binding.clActionBar.visibility = View.GONE
        CustomizationConfig.setSelectedColors(binding.bSubscribe)

        binding.tvDisclaimer.setClickableHtml(NavigationConfig.getSubscriptionDisclaimer())


        binding.tvDetailsTitle.setOnClickListener {
            toggleDetails()
        }

        binding.tvDetailsSubtitle.setOnClickListener {
            toggleDetails()
        }

        // The details section is shown only in square style and only when both the title and the
        // subtitle are non-empty; otherwise all three of its views are hidden.
        if (NavigationConfig.isSubscriptionSquareStyle
            && NavigationConfig.getSubscriptionDetailsTitle().isNotEmpty()
            && NavigationConfig.getSubscriptionDetailsSubtitle().isNotEmpty()
        ) {
            binding.tvDetailsTitle.visibility = View.VISIBLE
            binding.ivChevronDetails.visibility = View.VISIBLE
            binding.tvDetailsTitle.setClickableHtml(NavigationConfig.getSubscriptionDetailsTitle())
            // Dash-prefixed lines are shown with a bullet entity instead
            binding.tvDetailsSubtitle.text =
                NavigationConfig.getSubscriptionDetailsSubtitle().replace("- ", "&#9679; ")

        } else {
            binding.tvDetailsTitle.visibility = View.GONE
            binding.tvDetailsSubtitle.visibility = View.GONE
            binding.ivChevronDetails.visibility = View.GONE
        }

        // This only requests billing parameters; the purchase screen opens later, in the
        // billingFlow observer below.
        binding.bSubscribe.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(requireActivity(), "subscribe_checkout_start")
            userViewModel.launchBillingFlow()
        }

        binding.ivTop.loadImage(NavigationConfig.getSubscriptionImageUrl())

        if (NavigationConfig.getSubscriptionTitle().isNotEmpty()) {
            binding.tvHeader.text = NavigationConfig.getSubscriptionTitle()
        }

        // An empty configured subtitle falls back to the subscribe_description resource formatted
        // with the app name.
        binding.tvHeaderDescription.text = NavigationConfig.getSubscriptionSubtitle()
            .takeIf { it.isNotEmpty() } ?: String.format(
            getString(R.string.subscribe_description),
            getString(R.string.app_name)
        )

        userViewModel.isLoading.observe(viewLifecycleOwner) {
            // postValue forwards each loading change to the activity-scoped model.
            viewModel.isLoading.postValue(it)
        }

        userViewModel.showError.observe(viewLifecycleOwner) {
            // The error is consumed after the dialog is shown, so the value LiveData keeps is not
            // shown again when an observer is added later.
            if (it != null) {
                showErrorDialog(it)
                userViewModel.consumeError()
            }
        }

        userViewModel.availableSubscriptions.observe(viewLifecycleOwner) { offers ->
            populateButtons(offers)
        }

        // Play Billing's launchBillingFlow needs an Activity, which is why the launch happens
        // here; billingFlowStarted is reported only after the launch call.
        userViewModel.billingFlow.observe(viewLifecycleOwner) { params ->
            if (params != null) {
                userViewModel.billingClient.launchBillingFlow(requireActivity(), params)
                userViewModel.billingFlowStarted()
            }
        }

        userViewModel.userLoggedIn.observe(viewLifecycleOwner) {
            // On true the success dialog is shown, and loginCompleted is then called on the view
            // model.
            if (it) {
                PromptUtil.triggerRedFastPrompt(requireActivity(), "subscribe_checkout_completed")

                DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.purchase_successful))
                    .setDismissListener {
                        viewModel.showFragment(OnboardingFragment.NOTIFICATION_FRAGMENT)
                    }
                    .show(requireActivity().supportFragmentManager)
                PromptUtil.actionTriggered(6, requireContext())
                userViewModel.loginCompleted()
            }
        }

        userViewModel.authenticateFailed.observe(viewLifecycleOwner) {
            // The dialog cannot be cancelled, and its yes button opens the login flow tagged
            // "subscription".
            if (it) {
                DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.complete_purchase))
                    .setYesListener {
                        requireContext().launchLoginFlow("subscription")
                    }
                    .setCancellable(false)
                    .show(requireActivity().supportFragmentManager)
                userViewModel.authenticateFailedProcessed()
                waitingForLogin = true
            }
        }

        // Runs on every view creation, with no offer ids and empty referral values; the results
        // arrive through the availableSubscriptions observer.
        userViewModel.getAvailableSubscriptions(
            source = "onboarding",
            offerIds = ArrayList(),
            referringMemberId = "",
            referringPageType = ""
        )

        return binding.root
    }

    /**
     * Only the subtitle's visibility flips; the title and chevron stay as they are.
     */
    private fun toggleDetails() {
        binding.tvDetailsSubtitle.visibility =
            if (binding.tvDetailsSubtitle.visibility == View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    private fun populateButtons(offers: List<Offer>) {
        // With no offers the list gets an empty ProductAdapter and the subscribe button is hidden.
        if (offers.isEmpty()) {
            binding.rvOffers.adapter = ProductAdapter(listOf<Offer>(), userViewModel)
            binding.bSubscribe.visibility = View.GONE
        } else if (NavigationConfig.isSubscriptionSquareStyle) {
            // Grid with 3 columns on tablets and 2 otherwise, e.g. 5 offers fill 2 rows on a
            // tablet and 3 rows on a phone.
            binding.rvOffers.layoutManager = GridLayoutManager(requireContext(), if (requireContext().isDeviceTablet()) 3 else 2)
            binding.rvOffers.adapter = ProductSquareAdapter(offers, userViewModel)
        } else {
            binding.rvOffers.layoutManager = LinearLayoutManager(requireContext())
            binding.rvOffers.adapter = ProductAdapter(offers, userViewModel)
        }
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before the dialog is shown, so a later resume does not show it
        // again.
        if (waitingForLogin) {
            waitingForLogin = false

            DialogSimpleMessage.Builder()
                .setMessage(getString(R.string.purchase_successful))
                .setDismissListener {
                    viewModel.showFragment(OnboardingFragment.NOTIFICATION_FRAGMENT)
                }
                .show(requireActivity().supportFragmentManager)

            PromptUtil.actionTriggered(6, requireContext())
        }


        // Sent on every resume, not only the first display.
        AnalyticsCollector.sendScreenEvent("Subscribe")
    }

    private fun showErrorDialog(message: String) {
        // Attached to the child fragment manager, while the other dialogs here go to the
        // activity's fragment manager.
        DialogSimpleMessage.create(message, childFragmentManager)
    }

}
