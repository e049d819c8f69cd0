/*
 * Base activity shared by the app's screens. It draws edge to edge and sets the status bar
 * appearance, and while resumed it shows a dialog for foreground push messages arriving as local
 * broadcasts. It asks for the notification permission on Android 13 and up, reports user
 * interactions to Chartbeat when enabled, and finishes non-main activities when a deep-link event
 * arrives over EventBus. EventBus registration spans onCreate to onDestroy, and the broadcast
 * receiver spans onResume to onPause.
 */
package com.callavia.android.base

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.chartbeat.androidsdk.Tracker
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.getUTCTimestamp
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.PromptUtil
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint
open class BaseActivity : AppCompatActivity() {
    /**
     * Every ViewModelProvider(this) lookup here and in subclasses, such as the one in verifyUser,
     * uses this shared factory.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() = com.callavia.android.ViewModelFactory
    private var notificationPermissionListener: ((granted: Boolean) -> Unit)? = null
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. The callback logs opt-in or opt-out and triggers a prompt, then passes
     * the result to the listener stored by the latest checkNotificationPermission call.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            AnalyticsCollector.sendFirebaseEvent(
                if (granted) "notification_user_opt_in" else "notification_user_opt_out",
                Bundle()
            )
            PromptUtil.triggerRedFastPrompt(
                this,
                if (granted) "permission_notification_allow" else "permission_notification_decline"
            )

            notificationPermissionListener?.invoke(granted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            CustomizationConfig.showDarkStatusBar()

        // Needed for onMessageEvent to receive events; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this)
    }

    /**
     * Handles local broadcasts with the action "remote_message". The "title" extra becomes the
     * message, Open passes all extras to openAssetFromNotification, and Dismiss logs an analytics
     * event built from the "asset_bundle" extra plus the device time.
     */
    private val remoteMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DialogSimpleMessage.Builder().apply {
                setMessage(intent.getStringExtra("title") ?: "")

                setYesMessage(getString(R.string.open))
                setYesListener {
                    openAssetFromNotification(intent.extras)
                }

                setNoMessage(getString(R.string.dismiss))
                setNoListener {
                    val bundle = (intent.getBundleExtra("asset_bundle") ?: Bundle()).apply {
                        putString("device_time", getUTCTimestamp())
                    }

                    AnalyticsCollector.sendFirebaseEvent("app_notification_foreground_dismiss", bundle)
                }
            }.show(supportFragmentManager)
        }
    }

    /**
     * Reads the asset type, id and url, each defaulting to an empty string when absent, and hands
     * them to openAsset tagged as a push notification. A null bundle does nothing.
     */
    fun openAssetFromNotification(extras: Bundle?) {
        extras?.let { bundle ->
            val type = bundle.getString("asset_type", "")
            val id = bundle.getString("asset_id", "")
            val url = bundle.getString("url", "")

            openAsset(
                context = this,
                id = id,
                assetType = type,
                method = "push_notification",
                url = url
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so a message that arrives while this screen is paused
        // shows no dialog here.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(remoteMessageReceiver, IntentFilter("remote_message"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(remoteMessageReceiver)
    }

    /**
     * Only logged-in users are verified, and the view model comes from the shared factory above.
     */
    fun verifyUser() {
        if (UserProfile.isLoggedIn) {
            val userViewModel = ViewModelProvider(this)[UserViewModel::class.java]
            userViewModel.verifyUser()
        }
    }

    /**
     * The listener replaces any earlier one. It gets true at once below Android 13 or when the
     * permission is already granted. It gets false at once when Prefs records an earlier denial,
     * and a dialog then leads to the app's notification settings. Otherwise it gets the system
     * prompt's answer later, through permissionLauncher.
     */
    fun checkNotificationPermission(
        listener: ((granted: Boolean) -> Unit)
    ) {
        notificationPermissionListener = listener

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (Prefs.isNotificationPermissionDenied()) {
                    notificationPermissionListener?.invoke(false)

                    // If permission was denied in the past, show the custom dialog prompt to go to settings
                    DialogSimpleMessage.Builder().apply {
                        setTitle(getString(R.string.notification_permission_was_denied))
                        setMessage(getString(R.string.notification_settings_enable_message))
                        setYesMessage(getString(R.string.ok))
                        setYesListener {
                            val intent = Intent().apply {
                                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            }
                            startActivity(intent)
                        }
                        setNoMessage(getString(R.string.cancel))
                    }.show(supportFragmentManager)

                } else {
                    Prefs.setNotificationPermissionShown()
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

            } else {
                notificationPermissionListener?.invoke(true)
            }

        } else {
            notificationPermissionListener?.invoke(true)
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()

        // Exceptions from the config check or the Tracker call are caught and printed rather than
        // thrown out of onUserInteraction.
        try {
            if (CustomizationConfig.enableChartBeatAnalytics()) {
                // Report the user interaction to Chartbeat
                Tracker.userInteracted()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Receives Pair events posted to the default EventBus, delivered on the main thread; keys
     * other than "link_data" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Pair<String, String>) {
        when (event.first) {
            "link_data" -> {
                // Incoming deep link data closes every activity other than MainActivity.
                if (this !is MainActivity) finish()

            }
        }
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching an activity that is
        // being torn down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
