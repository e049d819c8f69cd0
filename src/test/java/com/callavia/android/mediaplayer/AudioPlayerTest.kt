/*
 * Taps the first home audio card and checks the shared AudioPlayer: three queued items, starting
 * at audio-1.wav, set to play, and a single notification titled with the card. The player is read
 * from the AudioPlayer object's private field "player" by reflection and released at the end,
 * since the object holds it beyond this test.
 */
package com.callavia.android.mediaplayer

import android.app.Notification
import android.app.NotificationManager
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.db.Prefs
import com.callavia.android.nextActivity
import com.callavia.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    @Test
    fun tapOnAHomeAudioCardPlaysItWithItsNotification() {
        TestServer.use()
        Prefs.setOnboardingShown()
        Robolectric.buildActivity(AppSetupActivity::class.java).setup()
        val main = nextActivity()!!
        var cards: RecyclerView? = null
        assertTrue(waitUntil { cards = main.findViewById(R.id.rvCards); cards?.findViewHolderForAdapterPosition(0) != null })
        cards!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // AudioPlayer is an object, so the field is read with AudioPlayer itself as the receiver.
        val player = AudioPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(AudioPlayer) as ExoPlayer
        assertEquals(3, player.mediaItemCount)
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("media/audio-1.wav"))
        assertTrue(player.playWhenReady)
        // single() also fails if more than one notification is posted.
        val shown = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Morning briefing", shown.extras.getString(Notification.EXTRA_TITLE))
        AudioPlayer.releasePlayer()
    }
}
