package com.callavia.android.notifications

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.callavia.android.R
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.network.apiPost
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Push messages name an asset by the data keys asset_id, asset_type and url. While a screen of
 * the app is in front, it shows the message in a dialog ("remote_message" broadcast); otherwise
 * the message becomes a notification whose tap starts the app with those keys.
 */
class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Only a device the server already knows re-registers; others register when the user
        // turns notifications on.
        if (Prefs.isFirebaseTokenRegistered()) {
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { registerPushTopics(token) }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = message.notification?.title ?: data["title"].orEmpty()
        val extras = Bundle().apply {
            putString("asset_id", data["asset_id"].orEmpty())
            putString("asset_type", data["asset_type"].orEmpty())
            putString("url", data["url"].orEmpty())
            putString("asset_title", title)
            putString("google.message_id", message.messageId.orEmpty())
        }
        val analytics = Bundle().apply {
            putString("notification_message_name", title)
            putString("asset_id", data["asset_id"].orEmpty())
            putString("notification_message_id", message.messageId.orEmpty())
        }
        val foreground = Intent("remote_message").putExtras(extras).putExtra("title", title).putExtra("asset_bundle", analytics)
        // A receiver is registered only while a screen of the app is resumed.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(foreground)) {
            showNotification(title, message.notification?.body ?: data["body"].orEmpty(), extras)
        }
    }

    @SuppressLint("MissingPermission")
    private fun showNotification(title: String, body: String, extras: Bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.news_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val id = System.currentTimeMillis().toInt()
        val open = PendingIntent.getActivity(
            this, id, Intent(this, AppSetupActivity::class.java).putExtras(extras),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        val manager = NotificationManagerCompat.from(this)
        if (manager.areNotificationsEnabled()) manager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL = "news"
    }
}

/**
 * The Firebase push token. Where Firebase is not set up (no google-services configuration), the
 * device's PPID stands in, so the server still records the device's topics.
 */
suspend fun fetchPushToken(): String = Prefs.getFirebaseToken().ifEmpty {
    suspendCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                continuation.resume(if (it.isSuccessful) it.result.orEmpty() else "")
            }
        } catch (e: IllegalStateException) {
            continuation.resume("")
        }
    }.ifEmpty { Prefs.getPPID() }
}

/**
 * Tells the server which topics [token] follows (every notification topic of the profile config
 * not turned off), then keeps the token as registered.
 */
suspend fun registerPushTopics(token: String) {
    val topics = ProfileConfig.notificationTopics.filter { Prefs.getUnsubscribeTopicTime(it.id) == 0L }
    apiPost("notifications/subscribe", mapOf("token" to token, "topics" to topics.joinToString(",") { it.id }))
    Prefs.setFirebaseToken(token)
}
