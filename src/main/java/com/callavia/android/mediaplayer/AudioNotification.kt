/*
 * Posts and removes the single ongoing notification for the card the audio player is playing. show
 * creates the low-importance channel on Android O and later, builds a tap intent that brings back
 * the main activity, and posts under a fixed id. Each call therefore replaces the previous card's
 * notification, and dismissNotification cancels that same id.
 */
package com.callavia.android.mediaplayer

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.callavia.android.R
import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.MainActivity

/**
 * The notification of the card the audio player is playing; a tap returns to the main screen.
 */
object AudioNotification {
    private const val CHANNEL = "audio"
    /**
     * A fixed id means show replaces the notification and dismissNotification cancels that same
     * one.
     */
    private const val NOTIFICATION_ID = 7001

    @SuppressLint("MissingPermission")
    fun show(context: Context, card: Card) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does no harm, so this runs on every show.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.audio_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. SINGLE_TOP reuses a
        // main activity already on top instead of stacking another one.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(card.title)
            .setContentText(card.source)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        val manager = NotificationManagerCompat.from(context)
        // When the user has turned notifications off, nothing is posted and the call simply
        // returns.
        if (manager.areNotificationsEnabled()) manager.notify(NOTIFICATION_ID, notification)
    }

    fun dismissNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
