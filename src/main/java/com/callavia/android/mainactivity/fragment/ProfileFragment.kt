/*
 * Builds the profile and settings screen: it inflates the layout, gives every row a click action
 * and recolours all rows from CustomizationConfig. Most rows either trigger a named prompt and
 * then ask the activity-shared MainViewModel to open a fragment by a string key, or they open a
 * config URL in ExternalWebViewActivity. The login state from UserViewModel switches the account
 * rows between logged-in and logged-out modes, and both modes finish in updateSubscription, which
 * picks one of three states for the subscription rows. onStart re-verifies a logged-in user, and
 * onResume hides rows that config turns off. All of these read binding, so onCreateView must run
 * first.
 */
package com.callavia.android.mainactivity.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.net.toUri
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.callavia.android.R
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.FragmentProfileBinding
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.addImage
import com.callavia.android.utilities.dpToPx

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ProfileFragment : Hilt_ProfileFragment() {
    /**
     * Assigned in onCreateView and read by every other method, so nothing here may run before the
     * view is created.
     */
    lateinit var binding: FragmentProfileBinding
    /**
     * Taken from the activity's ViewModelProvider, so this instance is shared with the host
     * activity and any other fragment that asks the activity for it.
     */
    private lateinit var viewModel: MainViewModel
    /**
     * Scoped to this fragment by viewModels, so it lives only as long as the fragment, not the
     * activity.
     */
    private val userViewModel by viewModels<UserViewModel>()
    /**
     * Holds the job started on ACTION_DOWN on the app settings header, so that the matching
     * ACTION_UP or ACTION_CANCEL can cancel it. It is null until the first press.
     */
    private var longClickTimer: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentProfileBinding.inflate(inflater, container, false)
        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        binding.svMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.llNotification.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "profile_notification_select")
            viewModel.openFragment("notificationslist")
        }
        binding.llTextSettings.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "profile_text_size_select")
            viewModel.openFragment("textsettings")
        }
        binding.llFavorites.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "profile_fav_sections_select")
            viewModel.openFragment("favorites")
        }
        binding.llContact.setOnClickListener {
            createContactUsEmail()
        }
        // Terms, about and privacy rows each open their configured URL in a separate activity
        // rather than inside this fragment.
        binding.llTerms.setOnClickListener {
            ExternalWebViewActivity.create(requireContext(), ProfileConfig.termsOfUseUrl)
        }
        binding.llAbout.setOnClickListener {
            ExternalWebViewActivity.create(requireContext(), ProfileConfig.aboutUsUrl)
        }
        binding.llPolicy.setOnClickListener {
            ExternalWebViewActivity.create(requireContext(), ProfileConfig.privacyPolicyUrl)
        }
        binding.llReadingExperience.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "profile_reading_exp_select")
            viewModel.openFragment("readingexperience")
        }
        binding.llNewsletter.setOnClickListener {
            // The user name goes after "#" as a URL fragment, which browsers do not send to the
            // server but the page's scripts can read. Logged-out users get the bare newsletters
            // address.
            var url = AdminConfig.baseUrl + "newsletters/"
            if (UserProfile.isLoggedIn) {
                url += "#email=${UserProfile.userName}"
            }
            ExternalWebViewActivity.create(requireContext(), url)
            AnalyticsCollector.sendScreenEvent("Link: Newsletters")
        }
        binding.llWeather.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "profile_manage_weather_select")
            viewModel.openFragment("manageweather")
        }
        // Each label replaces the layout's text only when non-empty, so an empty config value
        // keeps the layout default.
        if (ProfileConfig.privacyPolicyLabel.isNotEmpty()) {
            binding.tvPolicy.text = ProfileConfig.privacyPolicyLabel
        }
        if (ProfileConfig.contactUsLabel.isNotEmpty()) {
            binding.tvContact.text = ProfileConfig.contactUsLabel
        }
        if (ProfileConfig.termsOfUseLabel.isNotEmpty()) {
            binding.tvTermsOfUse.text = ProfileConfig.termsOfUseLabel
        }
        if (ProfileConfig.aboutUsLabel.isNotEmpty()) {
            binding.tvAboutUs.text = ProfileConfig.aboutUsLabel
        }

        // Text views get sectionTextColor directly, and the icons below get the same colour as a
        // tint, so text and icons in a row always match.
        val levelOneList = listOf(
            binding.tvLogin,
            binding.tvLogout,
            binding.tvSubscribe,
            binding.tvUserName,
            binding.tvNotificationSettings,
            binding.tvNewsletter,
            binding.tvArticleContent,
            binding.tvReadingExperience,
            binding.tvFavorites,
            binding.tvWeather,
            binding.tvPolicy,
            binding.tvTermsOfUse,
            binding.tvAboutUs,
            binding.tvContact,
            binding.tvUpgrade
        )
        val levelTwoList = listOf(
            binding.ivLoginIcon,
            binding.ivLogoutIcon,
            binding.ivSubscribeIcon,
            binding.ivNotification,
            binding.ivNewsletter,
            binding.ivTextSize,
            binding.ivReadingExperience,
            binding.ivFavourites,
            binding.ivWeather,
            binding.ivPolicy,
            binding.ivTerms,
            binding.ivAbout,
            binding.ivContact,
            binding.ivUpgradeIcon
        )
        for (view in levelOneList)
            view.setTextColor(CustomizationConfig.sectionTextColor)
        for (view in levelTwoList)
            view.imageTintList =
                ColorStateList.valueOf(CustomizationConfig.sectionTextColor)

        val getHeaderList = listOf(
            binding.tvAccount,
            binding.tvNotifications,
            binding.tvAppSetting,
            binding.tvAbout
        )
        // The safe cast skips the background when a header's parent is not a View, while the
        // header text colour is still applied.
        for (view in getHeaderList) {
            (view.parent as? View)?.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
            view.setTextColor(CustomizationConfig.sectionHeaderColor)
        }


        val getBackgroundList = listOf(
            binding.llLogin,
            binding.llLogout,
            binding.llSubscribe,
            binding.llNotification,
            binding.llNewsletter,
            binding.llTextSettings,
            binding.llReadingExperience,
            binding.llFavorites,
            binding.llWeather,
            binding.llPolicy,
            binding.llTerms,
            binding.llAbout,
            binding.llContact,
            binding.llUpgrade
        )
        // Only the cell background is set here; the whole scroll view already got
        // sectionBackgroundColor above.
        for (view in getBackgroundList) {
            view.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
        }
        val getIndicatorList = listOf(
            binding.indLogin,
            binding.indLogout,
            binding.indSubscribe,
            binding.indNotification,
            binding.indNewsletter,
            binding.indArticleContent,
            binding.indReadingExperience,
            binding.indFavorites,
            binding.indWeather,
            binding.indPolicy,
            binding.indTerms,
            binding.indAboutUs,
            binding.indContact,
            binding.indUpgrade
        )
        for (view in getIndicatorList) {
            view.setColorFilter(CustomizationConfig.sectionIndicatorColor)
        }

        // Holding the app settings header starts a timer; releasing it cancels the timer
        binding.tvAppSetting.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The job runs on the Default dispatcher, off the main thread, inside
                    // lifecycleScope. Lifecycle destruction therefore cancels it even if no UP
                    // event ever arrives.
                    longClickTimer = lifecycleScope.launch(Dispatchers.Default) {
                        longClickTimerAction()
                    }
                    // Returning true consumes the down event, so this view keeps receiving the UP
                    // or CANCEL event that cancels the timer.
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The safe call makes this a no-op before any press. Cancelling a job that has
                    // already finished has no effect.
                    longClickTimer?.cancel()
                    true
                }

                else -> false
            }
        }

        // Observed with viewLifecycleOwner, so the observer goes away with the view. Each new
        // value rewires the login row's text, icon and click action.
        userViewModel.userLoggedIn.observe(viewLifecycleOwner) {
            if (it) {
                setLoggedIn()
            } else setLoggedOut()
        }
        // The prompt is consumed after launching. LiveData replays its last value to a new
        // observer, so a value still true would relaunch the flow when the view is recreated.
        userViewModel.promptToLogin.observe(viewLifecycleOwner) {
            if (it) {
                requireContext().launchLoginFlow("profile")
                userViewModel.consumeLoginPrompt()
            }
        }

        AnalyticsCollector.sendScreenEvent("Profile")
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to this screen rechecks a logged-in user. Logged-out
        // users are never verified here.
        if (UserProfile.isLoggedIn) {
            userViewModel.verifyUser()
        }
    }

    private fun setLoggedIn() {
        binding.tvUserName.visibility = View.VISIBLE
        // The user name fills the placeholder in the logged_in_as format string.
        binding.tvUserName.text =
            String.format(getString(R.string.logged_in_as), UserProfile.userName)
        binding.tvLogin.setText(R.string.modify_account_information)
        binding.ivLoginIcon.setImageResource(R.drawable.ic_person)
        // The same login row opens account management here and launches the login flow in
        // setLoggedOut. Each switch replaces the listener, so the action always matches the
        // current state.
        binding.llLogin.setOnClickListener {
            viewModel.openFragment("manageaccount")
        }
        binding.lineLogout.visibility = View.VISIBLE
        binding.llLogout.visibility = View.VISIBLE
        binding.llLogout.setOnClickListener {
            // Logout runs only from the confirmation dialog's yes listener, never directly from
            // the row tap.
            DialogSimpleMessage.Builder()
                .setMessage(getString(R.string.confirm_logout))
                .setYesMessage(getString(R.string.logout))
                .setNoMessage(getString(R.string.cancel))
                .setYesListener {
                    userViewModel.logout()
                }
                .show(childFragmentManager)
        }
        // Both login modes end here because the subscription rows depend on UserProfile state that
        // changes with login.
        updateSubscription()
    }

    private fun setLoggedOut() {
        binding.tvUserName.visibility = View.GONE
        binding.tvLogin.setText(R.string.log_in)
        binding.ivLoginIcon.setImageResource(R.drawable.ic_log_in)
        binding.llLogin.setOnClickListener {
            requireContext().launchLoginFlow("profile")
        }
        binding.lineLogout.visibility = View.GONE
        binding.llLogout.visibility = View.GONE
        updateSubscription()
    }

    override fun onResume() {
        super.onResume()
        checkHideView()
    }

    /**
     * Called from onResume, so config-driven hiding is reapplied after creation and after every
     * return to the screen. Apart from weather, these rows are only ever set to GONE in this
     * method.
     */
    private fun checkHideView() {
        if (CustomizationConfig.isLoginDisabled) {
            binding.tvAccount.visibility = View.GONE
            binding.llSubscribe.visibility = View.GONE
            binding.lineSubscribe.visibility = View.GONE
            binding.lineLogin.visibility = View.GONE
            binding.llLogin.visibility = View.GONE
            binding.tvUserName.visibility = View.GONE
        }
        // Reading experience shows only when an "eedition" tab exists and showReaderExperience is
        // true; failing either check hides the row and its divider.
        if (!NavigationConfig.tabExists("eedition") || !NavigationConfig.showReaderExperience()) {
            binding.llReadingExperience.visibility = View.GONE
            binding.lineReadingExperience.visibility = View.GONE
        }
        if (!CustomizationConfig.showNativeNewsletter()) {
            binding.llNewsletter.visibility = View.GONE
            binding.lineNewsletter.visibility = View.GONE
        }

        // Weather is the one row this method both hides and shows again, following
        // isWeatherDisabled on each resume.
        binding.llWeather.visibility = if (ProfileConfig.isWeatherDisabled) View.GONE
        else View.VISIBLE
    }

    /**
     * The checks run in order: an in-app subscription gives a manage row plus an upgrade check;
     * otherwise an existing subscriber, or an empty product list, hides the row; otherwise a
     * Subscribe row appears. For example, a logged-out user who is not a subscriber, with products
     * configured, sees Subscribe.
     */
    private fun updateSubscription() {
        if (UserProfile.hasIAPSubscription()) {
            binding.llSubscribe.visibility = View.VISIBLE
            binding.lineSubscribe.visibility = View.VISIBLE
            binding.tvSubscribe.setText(R.string.manage_subscription)
            binding.ivSubscribeIcon.setImageResource(R.drawable.ic_subscription)
            binding.llSubscribe.setOnClickListener {
                try {
                    // Opens the Play Store subscriptions page for the current subscription and
                    // this app's package. Any exception, such as no app able to handle the link,
                    // shows a toast instead of crashing.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/account/subscriptions?sku=${UserProfile.getSubscription()}&package=${requireContext().packageName}".toUri()
                        )
                    )
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), R.string.cant_open_playstore, Toast.LENGTH_SHORT)
                        .show()
                    e.printStackTrace()
                }
            }
            // The request's result arrives through availableSubscriptions, which is observed right
            // below.
            userViewModel.getAvailableSubscriptions("", arrayListOf(), "", "")
            userViewModel.availableSubscriptions.observe(viewLifecycleOwner) {
                // The billing connection is ended as soon as a list arrives, before any of the
                // checks.
                userViewModel.billingClient.endConnection()
                //Check if IAP then only show upgrade option
                if (UserProfile.hasIAPSubscription()) {
                    if (it.isNotEmpty()) {
                        // The first item with priority 1000 is chosen. The upgrade rows show only
                        // if that item exists and its productId differs from the current
                        // subscription; if it equals the current one, the rows are hidden. An
                        // empty list leaves the rows as they were.
                        val subscription = it.firstOrNull { item ->
                            item.priority == 1000
                        }
                        //Check if base subscription and then only show upgrade option
                        if (subscription != null && subscription.productId != UserProfile.getSubscription()) {
                            binding.llUpgrade.visibility = View.VISIBLE
                            binding.lineUpgrade.visibility = View.VISIBLE
                            // Puts a drawable 85 by 20 dp into the upgrade text, converting both
                            // sizes to pixels with the context's density.
                            addImage(
                                binding.tvUpgrade,
                                "News+",
                                R.drawable.news_plus_black,
                                dpToPx(85f, requireContext()),
                                dpToPx(20f, requireContext())
                            )
                            binding.tvUpgrade.setOnClickListener {
                                // The analytics event records logged_in as 1 or 0, an empty
                                // asset_uuid and the method profile_upsell. It is sent before the
                                // subscribe flow launches.
                                val bundle = Bundle()
                                bundle.putInt(
                                    "logged_in",
                                    if (UserProfile.isLoggedIn) 1 else 0
                                )
                                bundle.putString("asset_uuid", "")
                                bundle.putString("method", "profile_upsell")
                                AnalyticsCollector.sendFirebaseEvent(
                                    "paywall_appear",
                                    bundle
                                )
                                requireContext().launchSubscribeFlow("profile")
                            }
                        } else {
                            binding.llUpgrade.visibility = View.GONE
                            binding.lineUpgrade.visibility = View.GONE
                        }
                    }
                }

            }
        } else if (UserProfile.isSubscriber || ProfileConfig.subscribeProducts.isEmpty()) {
            binding.llSubscribe.visibility = View.GONE
            binding.lineSubscribe.visibility = View.GONE
        } else {
            binding.llSubscribe.visibility = View.VISIBLE
            binding.lineSubscribe.visibility = View.VISIBLE
            binding.tvSubscribe.setText(R.string.subscribe)
            binding.ivSubscribeIcon.setImageResource(R.drawable.ic_subscribe)
            binding.llSubscribe.setOnClickListener {
                requireContext().launchSubscribeFlow("profile")
            }
        }
    }

    private fun createContactUsEmail() {
        // With no configured address the contact row does nothing.
        if (ProfileConfig.contactUsEmail.isEmpty())
            return
        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. The recipient,
        // subject and body go in as extras.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = "mailto:".toUri()
        intent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf(ProfileConfig.contactUsEmail)
        )
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            getString(R.string.question_about_the_android_app)
        )
        // The body carries diagnostics: the app's own versionName from the package manager, the OS
        // release, the SDK level, the manufacturer and the model.
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "~Please do not delete. We need this information to provide you better assistance\n" +
                    "App Version - ${requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName}\n" +
                    "Platform - Android\n" +
                    "Version - ${Build.VERSION.RELEASE}\n" +
                    "Sdk - ${Build.VERSION.SDK_INT}\n" +
                    "Manufacturer - ${Build.MANUFACTURER}\n" +
                    "Model - ${Build.MODEL}"
        )
        // Wraps the intent in a chooser with an empty title.
        startActivity(Intent.createChooser(intent, ""))
    }
}
