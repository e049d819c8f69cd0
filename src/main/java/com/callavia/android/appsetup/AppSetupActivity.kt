/*
 * Runs the launch screen: it starts loading remote configuration and user data, waits until both
 * are finished, sets up the analytics, messaging and promotion libraries, and then routes to the
 * main screen or onboarding. AppSetupViewModel and UserViewModel share progress through LiveData
 * flags. setObservers acts on them only when both sides report done, so onDataLoaded runs after
 * whichever finishes last. A consent dialog may pause routing; its callbacks re-enter
 * initMainScreen. When the main or onboarding screen is already running, a launch carrying a
 * "token=" link only completes the email-link login and closes.
 */
package com.callavia.android.appsetup

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.chartbeat.androidsdk.Tracker
import com.facebook.FacebookSdk
import com.osano.mobile_sdk.ConsentManager
import com.osano.mobile_sdk.data.model.Category
import com.osano.mobile_sdk.ui.consent_variant.ConsentDialogue
import com.osano.mobile_sdk.ui.consent_variant.OnConsentVariantDialogListener
import com.redfast.promotion.PromotionManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActivitySplashBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.onboarding.OnboardingActivity
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.applyScreenInsets
import com.callavia.android.utilities.getUTCTimestamp
import com.callavia.android.utilities.hasActivityRunning
import com.callavia.android.utilities.initAccessControl
import com.callavia.android.utilities.loadImage
import dagger.hilt.android.AndroidEntryPoint
import io.customer.messaginginapp.MessagingInAppModuleConfig
import io.customer.messaginginapp.ModuleMessagingInApp
import io.customer.messaginginapp.type.InAppEventListener
import io.customer.messaginginapp.type.InAppMessage
import io.customer.messagingpush.ModuleMessagingPushFCM
import io.customer.sdk.CustomerIOBuilder
import io.customer.sdk.data.model.Region
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Activity for app launch page for app initialization and data load
 */

@AndroidEntryPoint
class AppSetupActivity : Hilt_AppSetupActivity() {
    /**
     * Assigned in onCreate before any observer or image method can touch it.
     */
    lateinit var binding: ActivitySplashBinding
    /**
     * Supplies the dataLoaded, configLoaded, error and update-prompt flags that drive routing.
     */
    private val viewModel: AppSetupViewModel by viewModels()
    /**
     * Supplies login, loading and purchase state; its isLoading is one of the two signals
     * onDataLoaded waits for.
     */
    private val userViewModel: UserViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On API 30 and later the status bar is hidden through the insets controller; older
        // releases use the full-screen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        applyScreenInsets(binding.root)

        AnalyticsCollector.sendScreenEvent("Splash Screen (${packageName})")

        initAccessControl()

        val mainActivityClassName = MainActivity::class.java.name
        val onboardingActivityClassName = OnboardingActivity::class.java.name
        // This branch handles a link opened while the app already has a main or onboarding screen.
        // If intent.data is null, toString gives "null", which has no "token=", so normal setup
        // runs.
        if (hasActivityRunning(this, mainActivityClassName) || hasActivityRunning(
                this,
                onboardingActivityClassName
            )
        ) {
            if (intent.data.toString().contains("token=")) {
                val urlToken = intent.data.toString()
                // The offset 6 is the length of "token=", so the token runs from there up to
                // any further parameter. For example, "…?token=ab12&x=1" gives "ab12".
                val token = urlToken.substring(urlToken.indexOf("token=") + 6).substringBefore('&')
                userViewModel.authenticateByCode(token, "email_link")
                // Once login reports true, loginCompleted is called and this screen closes,
                // leaving the running screen in front.
                userViewModel.userLoggedIn.observe(this) {
                    if (it) {
                        userViewModel.loginCompleted()
                        finish()
                    }
                }
                userViewModel.showError.observe(this) {
                    it?.let {
                        showErrorDialog(it)
                        userViewModel.consumeError()
                    }
                }
                // Returning here skips loadData and setObservers, so no routing or library setup
                // happens for a token link.
                return
            }
        }

        // Loading starts before observers are attached; LiveData hands each new observer its
        // current value, so a result that arrives first is not lost.
        loadData()
        setObservers()

        if (intent.hasExtra("asset_id")) {
            // 4: action triggered by opening a notification
            PromptUtil.actionTriggered(
                4,
                this
            )
        }
    }

    /**
     * Reloads data and registers the observers again before applying the images.
     */
    private fun applySplashImages(splashBg: Uri?, splashLogo: Uri?) {
        loadData()
        setObservers()

        // The background drawable is decoded from the content stream, with the URI string as its
        // source name; it is set only when a URI is given.
        if (splashBg != null) {
            binding.root.background = Drawable.createFromStream(
                this.contentResolver.openInputStream(
                    splashBg
                ), splashBg.toString()
            )
        }
        if (splashLogo != null) {
            binding.ivLogo.setImageURI(splashLogo)
        }
    }

    /**
     * verifyUser runs only for a logged-in user, while purchases load for everyone. The retry
     * button on the network error dialog calls this again.
     */
    private fun loadData() {
        viewModel.loadData()
        if (UserProfile.isLoggedIn) {
            userViewModel.verifyUser()
        }
        userViewModel.loadPurchases()
    }

    private fun setObservers() {
        // Paired with the dataLoaded observer below, so onDataLoaded fires on whichever signal
        // completes last. Example: dataLoaded turns true while isLoading is true, so nothing
        // happens; when isLoading later turns false, this observer calls onDataLoaded.
        userViewModel.isLoading.observe(this) {
            if (!it && viewModel.dataLoaded.value == true) {
                onDataLoaded()
            }
        }

        viewModel.dataLoaded.observe(this) {
            // "!= true" counts a loading value that is still null as not loading.
            if (it && userViewModel.isLoading.value != true) {
                onDataLoaded()
            }
        }

        viewModel.configLoaded.observe(this) {
            if (it) {
                // The splash ad waits for config because MonetizationConfig supplies its image.
                binding.ivSplashAd.loadImage(MonetizationConfig.splashAd)
            }
        }

        viewModel.showErrorDialog.observe(this) { showError ->
            if (showError) {
                // Retry only restarts loading; the observers already attached pick up the new
                // results.
                DialogSimpleMessage.Builder().setMessage(getString(R.string.network_error))
                    .setYesMessage(getString(R.string.retry)).setYesListener {
                        loadData()
                    }.show(supportFragmentManager)
            }
        }

        viewModel.showUpdateDialog.observe(this) { showUpdate ->
            if (showUpdate) {
                ProfileConfig.upgradeRequiredPrompt?.let {
                    PromptUtil.showUpgradeRequiredDialog(
                        this,
                        it
                    )
                }
            }
            // updateDialogShown is reported on every emission, including false ones and ones where
            // no prompt is configured.
            viewModel.updateDialogShown()
        }
    }

    private fun onDataLoaded() {
        // The Facebook SDK is enabled only when the facebook_app_id resource differs from "1234".
        if (getString(R.string.facebook_app_id) != "1234") {
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)
        }

        if (CustomizationConfig.enableChartBeatAnalytics()) {
            Tracker.setupTracker(
                CustomizationConfig.chartBeatId,
                CustomizationConfig.chartBeatDomain,
                applicationContext
            )
            AnalyticsCollector.sendChartBeatUserStatus()
        }

        // Customer.io starts only when its flag is on and both the site id and the API key are
        // non-empty.
        if (CustomizationConfig.enableCustomerIO() && CustomizationConfig.customerIOSiteId.isNotEmpty() && CustomizationConfig.customerIOApiKey.isNotEmpty()) {
            initCustomerIO(
                CustomizationConfig.customerIOSiteId,
                CustomizationConfig.customerIOApiKey
            )
        }

        if (CustomizationConfig.enableRedFast()) {
            PromotionManager.initPromotion(
                this,
                CustomizationConfig.redFastAppId,
                UserProfile.userPPID
            ) { result ->
                Log.d(
                    "RedFastInit",
                    result.code.ordinal.toString() + "/" + result.code.name
                )
            }
        }

        // Identification is sent only for a logged-in user.
        if (UserProfile.isLoggedIn) {
            AnalyticsCollector.customerIdentify(this)
        }

        initMainScreen()
    }

    /**
     * Called from onDataLoaded and again from the consent callbacks. Routing is checked in order:
     * consent dialog, ACTION_VIEW link, notification extras, then onboarding or main.
     */
    fun initMainScreen() {
        // While the consent dialog is up, routing stops here. Its accept or deny callback calls
        // this method again, and the saved flag then makes the check return false.
        if (showOsanoIfNeeded()) {
            return
        }
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                val uri = intent.data.toString()
                // The raw link string is forwarded as "link_data". NEW_TASK with CLEAR_TASK starts
                // the main screen on a fresh task. Any exception falls back to a plain launch.
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("link_data", uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                launchMainActivity()
            }

        } else if (intent.hasExtra("asset_id") || intent.hasExtra("url")) {
            try {
                val bundle = Bundle().apply {
                    putString(
                        "notification_message_name",
                        intent.getStringExtra("asset_title").orEmpty()
                    )
                    putString("asset_id", intent.getStringExtra("asset_id").orEmpty())
                    putString("device_time", getUTCTimestamp())
                    putString(
                        "notification_message_id",
                        intent.getStringExtra("google.message_id").orEmpty()
                    )
                }
                // Logs the notification open with title, asset id, device time and the FCM message
                // id, using empty strings when extras are absent.
                AnalyticsCollector.sendFirebaseEvent("app_notification_open", bundle)

                val intent = Intent(this, MainActivity::class.java)
                // The "!!" holds because hasExtra returned true, so the extras bundle exists.
                // Every extra is copied, so the main screen sees the same notification data.
                intent.putExtras(getIntent().extras!!)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                launchMainActivity()
            }
        } else {
            // Onboarding is shown only if it was never shown and NavigationConfig enables it;
            // otherwise the main screen opens.
            if (Prefs.isOnboardingShown()) {
                launchMainActivity()
            } else if (NavigationConfig.showOnBoarding()) {
                val intent = Intent(this, OnboardingActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } else {
                launchMainActivity()
            }
        }

        // This screen closes 3000 ms after routing rather than at once. lifecycleScope cancels the
        // wait if the activity is destroyed first.
        lifecycleScope.launch {
            delay(3000)
            this@AppSetupActivity.finish()
        }
    }

    private fun showOsanoIfNeeded(): Boolean {
        // Runs only when the consent library is enabled and the dialog has not been shown before.
        if (!Prefs.isOsanoShown() && CustomizationConfig.enableOsano()) {
            // Configure the consent manager
            val consentManager = ConsentManager.Builder(this)
                .setConfigId(CustomizationConfig.osanoConfigId)
                .setCustomerId(CustomizationConfig.osanoCustomerId)
                .setConsentingDomain(CustomizationConfig.osanoDomain)
                .setTimeoutInSeconds(6)
                .build()

            // Build and show the consent dialog
            ConsentDialogue.Builder(this, consentManager)
                .setOnConsentResultListener(object : OnConsentVariantDialogListener,
                    ConsentDialogue.OnConsentResultListener {
                    override fun onAccept(categories: List<Category>) {
                        // User accepted consent for the specified categories
                        Log.d("osano", "accepted")
                        initMainScreen()
                    }

                    override fun onDeny() {
                        // User denied consent
                        Log.d("osano", "denied")
                        initMainScreen()
                    }
                })
                .showAsDialog(this.supportFragmentManager)

            // The shown flag is saved as soon as the dialog opens, before any answer, so it is not
            // offered again on a later launch. Returning true tells initMainScreen to wait for the
            // callbacks.
            Prefs.setOsanoShown()
            return true
        }
        return false
    }

    /**
     * Unlike the other routes this adds no task flags; this screen is closed by the delayed finish
     * in initMainScreen.
     */
    private fun launchMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * The API key builds the client, and the site id serves both as the migration id and the
     * in-app module id with Region.US. Push uses the FCM module, and the in-app listener ignores
     * every event. Any exception is printed and swallowed, so startup continues without
     * Customer.io.
     */
    private fun initCustomerIO(siteId: String, apiKey: String) {
        try {
            val builder: CustomerIOBuilder = CustomerIOBuilder(application, apiKey)
            builder.migrationSiteId(siteId)
            builder.autoTrackActivityScreens(true)
            builder.autoTrackDeviceAttributes(true)
            builder.addCustomerIOModule(ModuleMessagingPushFCM())

            val config = MessagingInAppModuleConfig.Builder(
                siteId,
                Region.US
            ).setEventListener(object : InAppEventListener {
                override fun messageShown(message: InAppMessage) {}

                override fun messageDismissed(message: InAppMessage) {}

                override fun errorWithMessage(message: InAppMessage) {}

                override fun messageActionTaken(
                    message: InAppMessage,
                    actionValue: String,
                    actionName: String
                ) {}
            }).build()
            builder.addCustomerIOModule(ModuleMessagingInApp(config))

            builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used by the token-login path to show a login error from UserViewModel.
     */
    private fun showErrorDialog(message: String) {
        DialogSimpleMessage.create(message, supportFragmentManager)
    }
}
