/*
 * Tests VideoPlayer: an article's video row, release, analytics milestones, seek detection and
 * saving the continue-watching position. setUp builds a Segment Analytics instance whose last
 * plugin records each track event name into events, and puts it into AnalyticsCollector's lazy
 * property by reflection. Most tests replace VideoPlayer.player with a proxy ExoPlayer whose
 * position is pos. tick() then sets the position and runs one trackVideo step, and after() counts
 * an event once that step's events have arrived. tearDown releases the player after each test.
 */
package com.callavia.android.mediaplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.parseContinueWatchingMarkers
import com.callavia.android.visibleTexts
import com.callavia.android.waitUntil
import com.google.ads.interactivemedia.pal.NonceManager
import com.google.gson.JsonParser
import com.segment.analytics.kotlin.android.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.EventPlugin
import com.segment.analytics.kotlin.core.platform.Plugin
import com.segment.analytics.kotlin.core.platform.plugins.StartupQueue
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private var pos = 0L
    /**
     * The proxy reports position pos, a 100000 ms duration, playing and not in an ad. Every other
     * method returns null.
     */
    private val fake = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, _ ->
        when (m.name) { "getCurrentPosition" -> pos; "getDuration" -> 100000L; "isPlaying" -> true; "isPlayingAd" -> false; else -> null }
    } as ExoPlayer
    /**
     * The plugin adds to this list from outside the test thread while the test counts it.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        TestServer.use()
        // No Segment destination is added, and the CDN host is a loopback address.
        val segment = Analytics("test", ApplicationProvider.getApplicationContext()) {
            autoAddSegmentDestination = false
            cdnHost = "127.0.0.1:9"
        }
        // StartupQueue holds events until the instance has started. Without it, events reach the
        // plugin at once.
        segment.remove(segment.find(StartupQueue::class)!!)
        segment.add(object : EventPlugin {
            override val type = Plugin.Type.After
            override lateinit var analytics: com.segment.analytics.kotlin.core.Analytics
            override fun track(payload: TrackEvent): BaseEvent = payload.also { events.add(it.event) }
        })
        // Tracks "ready" again on each poll, for up to 30 s, until one arrives. Later counts then
        // start with the pipeline delivering.
        assertTrue(waitUntil(30000) { segment.track("ready"); "ready" in events })
        // The lazy property's delegate is a static field, segment$delegate. Setting its _value
        // makes the lazy return this instance without running its initializer.
        val lazy = AnalyticsCollector::class.java.getDeclaredField("segment\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, segment)
    }

    @After
    fun tearDown() = VideoPlayer.releasePlayer()

    private fun logIn(): String {
        // nanoTime makes each signup email new. The expiry is stored divided by 1000, as in the
        // other tests.
        val answer = TestServer.post("users/signup", mapOf("email" to "v${System.nanoTime()}@example.com", "password" to "secret-pw1"))
        val session = getJsonFromString(answer)
        Prefs.setAuthToken(session["token"].asString, session["expires"].asLong / 1000)
        Prefs.saveUserData(answer)
        return session["token"].asString
    }

    /**
     * Fetches the markers with the bearer token and returns video-1's seconds. It returns null
     * when video-1 has no marker, or when more than one marker matches.
     */
    private fun seconds(token: String): Int? {
        val c = URL(TestServer.baseUrl + "video/markers").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        val markers = parseContinueWatchingMarkers(JsonParser.parseString(c.inputStream.reader().readText()).asJsonArray)
        return markers.singleOrNull { it.asset_id == "video-1" }?.seconds
    }

    private fun tick(p: Long) {
        pos = p
        VideoPlayer.trackVideo()
    }

    /**
     * Counts "Video Content Playing" first and waits for one more. Then it sleeps 150 ms so events
     * after it also arrive. The result of the wait is not checked.
     */
    private fun after(p: Long, event: String): Int {
        val n = events.count { it == "Video Content Playing" }
        tick(p)
        waitUntil { events.count { it == "Video Content Playing" } > n }
        Thread.sleep(150)
        return events.count { it == event }
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun articleVideoRowPlaysTheCardAndSavesTheUsersPosition() {
        val token = logIn()
        // Stores the server's profile config before the article opens.
        Prefs.setProfileConfig(URL(TestServer.baseUrl + "app/profile").readText())
        val intent = Intent(ApplicationProvider.getApplicationContext(), ArticleDetailActivity::class.java)
            .putExtra(ArticleDetailActivity.ARTICLE_ID, "article-2")
        val rows = Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get().binding.rvContent
        var row: View? = null
        assertTrue(waitUntil { row = rows.children.firstOrNull { "Walking the flood wall" in visibleTexts(it) }; row != null })
        row!!.findViewById<View>(R.id.ivPlay).performClick()
        var ready = false
        VideoPlayer.addListener(object : VideoPlayer.PlayerListener {
            override fun onReady() { ready = true }
        })
        assertTrue(waitUntil { ready })
        val real = VideoPlayer.player!!
        val item = real.currentMediaItem!!.localConfiguration!!
        assertTrue(item.uri.toString().contains("media/flood-wall-clip.wav"))
        // The ad request carries the player's size in place of its macros.
        assertTrue(Regex("sz=-?\\d+x-?\\d+$").containsMatchIn(item.adsConfiguration!!.adTagUri.toString()))
        // The 25 s clip plays on and its position, past 10 s, reaches the server.
        assertTrue(waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); (seconds(token) ?: 0) >= 10 })
    }

    @Test
    fun nothingPlaysOrTicksOnAfterRelease() {
        // Released before the nonce answers: no player is built for the card.
        val view = PlayerView(ApplicationProvider.getApplicationContext()).apply { layoutParams = ViewGroup.LayoutParams(640, 360) }
        VideoPlayer.setCard(Card(id = "video-1"), view)
        VideoPlayer.releasePlayer()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(VideoPlayer.player)

        // Each ad end of a pod starts content tracking; only the last loop runs, until release.
        val startVideo = VideoPlayer::class.java.getDeclaredMethod("startVideo", NonceManager::class.java).apply { isAccessible = true }
        // The tracker is read after each call, so loops[0] is the first call's job and loops[1]
        // the second's.
        val loops = (1..2).map { startVideo.invoke(VideoPlayer, null); VideoPlayer.tracker!! }
        assertEquals(listOf(true, false), loops.map { it.isCancelled })
        VideoPlayer.releasePlayer()
        assertTrue(loops.all { it.isCancelled })
    }

    @Test
    fun milestonesFireOnceOnTheTickThatCrossesThem() {
        val progress = "Video Content Progress"
        VideoPlayer.player = fake
        // With the 100 s duration, the count rises only on the ticks that reach 10000, 25000,
        // 50000 and 75000 ms. Ticks between them add nothing.
        assertEquals(listOf(0, 1, 1, 2, 2, 3, 3, 4, 4),
            listOf(9000L, 10000, 11000, 25000, 26000, 50000, 74999, 75000, 99000).map { after(it, progress) })
        VideoPlayer.releasePlayer()
        // events is not cleared, so the four earlier events remain. After release, one tick at
        // 30000 crosses both the 10000 and 25000 marks again, giving 4 + 2 = 6.
        VideoPlayer.player = fake
        assertEquals(6, after(30000, progress))
    }

    @Test
    fun backwardAndLongJumpsCountAsSeeks() {
        VideoPlayer.player = fake
        // The first tick, at 40000, counts as no seek, and steps of up to 2000 ms forward count as
        // none. 44000 to 46001 (2001 ms) counts as one seek, and 46001 back to 45000 as a second.
        assertEquals(listOf(0, 0, 0, 0, 1, 2, 2),
            listOf(40000L, 41000, 42000, 44000, 46001, 45000, 46000).map { after(it, "Video Playback Seek Started") })
    }

    @Test
    fun positionIsSavedAfterTenSecondsOfPlay() {
        val token = logIn()
        // The card id keys the saved marker, which seconds() reads as video-1.
        VideoPlayer.card = Card(id = "video-1")
        VideoPlayer.player = fake
        // Positions 9999 and 19999 save nothing new within 1.5 s. 10000 and 20000 save 10 and 20.
        tick(9999)
        assertFalse(waitUntil(1500) { seconds(token) != null })
        tick(10000)
        assertTrue(waitUntil { seconds(token) == 10 })
        tick(19999)
        assertFalse(waitUntil(1500) { seconds(token) != 10 })
        tick(20000)
        assertTrue(waitUntil { seconds(token) == 20 })
    }
}
