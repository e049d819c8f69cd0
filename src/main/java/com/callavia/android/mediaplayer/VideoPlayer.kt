/*
 * Plays one feed card's video at a time in a shared ExoPlayer, with an optional IMA pre-roll ad
 * and analytics events. setCard releases any earlier player and asks PAL for a nonce in the
 * background; its callback then runs startAd, which builds the ads loader and the player, attaches
 * them to the PlayerView and starts the media item. When an ad completes, is skipped or fails,
 * startVideo launches the tracking coroutine and notifies listeners. trackVideo is the per-tick
 * routine that sends progress, seek and milestone events. The card, player, adsLoader, tracker and
 * listeners live in this object; releasePlayer resets them and pause/resume stop and relaunch the
 * tracker.
 */
package com.callavia.android.mediaplayer

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceManager
import com.google.ads.interactivemedia.pal.NonceRequest
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.impl.ImaSdkSettingsImpl
import com.segment.analytics.kotlin.core.compat.Builders
import com.segment.analytics.kotlin.core.utilities.toJsonElement
import com.callavia.android.AppController
import com.callavia.android.R
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.feed.model.Card
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.convertMillisToSec
import com.callavia.android.utilities.formatMillis
import com.callavia.android.utilities.network.appendMacrosToUrl
import com.callavia.android.utilities.pxToDp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object VideoPlayer {
    /**
     * Minimum playhead advance, in milliseconds, between two saved-progress calls from trackVideo.
     */
    private const val VIDEO_SAVED_INTERVAL = 10000L
    /**
     * A resource URL containing this suffix is reported as a livestream in the Segment payloads.
     */
    private const val LIVE_VIDEO_SUFFIX = ".m3u8"

    /**
     * Identity of the current card; the nonce callbacks compare against it to drop results for a
     * card that was replaced or released.
     */
    internal var card: Card? = null
    /**
     * Content position, in ms, at the last trackVideoPlaying call; zeroed when new content starts.
     */
    private var lastSavedProgress = 0L
    /**
     * Whole-number percent of the duration reached at the previous tick, 0 to 100, used to detect
     * milestone crossings.
     */
    private var playerProgress = 0
    /**
     * The caller's flag from setCard, reported as ad_enabled; unlike the value passed to startAd,
     * it is not overridden by the ads-free setting.
     */
    private var showAd = false
    /**
     * Content position from the previous non-ad tick, the baseline for seek detection.
     */
    private var lastPosition = 0L
    /**
     * Set once "Video Content Started" has been sent for the current content; releasePlayer clears
     * it.
     */
    internal var videoContentSent = false

    /**
     * Reported as full_screen in playback events; this object only reads it.
     */
    var isFullScreen = false
    internal val listeners: MutableList<PlayerListener> = mutableListOf()
    internal var player: ExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null
    val exoPlayer: ExoPlayer? get() = player
    /**
     * Returns the first registered listener and throws if none is registered.
     */
    val listener: PlayerListener get() = listeners[0]
    /**
     * Job of the tracking loop; every launch cancels the previous job first, so at most one loop
     * runs.
     */
    internal var tracker: Job? = null

    /**
     * Builds the player without an ad and without a nonce, skipping the release and the Started
     * event that setCard performs.
     */
    fun setCardForTest(card: Card, playerView: PlayerView) {
        VideoPlayer.card = card
        startAd(playerView = playerView, nonceManager = null, showAd = false)
    }

    /**
     * Listeners are cleared by the releasePlayer call here, so they must be added after setCard to
     * receive this card's events.
     */
    fun setCard(card: Card, playerView: PlayerView, showAd: Boolean = true) {
        releasePlayer()
        AudioPlayer.releasePlayer()
        VideoPlayer.card = card
        this.showAd = showAd
        sendSegmentPlaybackEvent(
            event = "Video Playback Started"
        )

        // Describes the player to PAL: size in dp from the view's layout params, with autoplay and
        // muted ads.
        val nonceRequest = NonceRequest.builder()
            .descriptionURL(card.resourceUrl)
            .iconsSupported(true)
            .playerType("ExoPlayer")
            .playerVersion("1.8.0")
            .sessionId(AppController.getSessionId())
            .videoPlayerHeight(playerView.layoutParams.height.pxToDp())
            .videoPlayerWidth(playerView.layoutParams.width.pxToDp())
            .willAdAutoPlay(true)
            .willAdPlayMuted(true)
            .build()

        // Consent here forbids PAL from using storage.
        val consentSettings = ConsentSettings.builder()
            .allowStorage(false)
            .build()

        // Ads-free users never get the ad, whatever the caller passed.
        val showFinalAd = if (UserProfile.isAdsFreeExperience) false else showAd
        // The player is built only while this card is still the one set, not after a release
        // or another card.
        NonceLoader(playerView.context, consentSettings).loadNonceManager(nonceRequest)
            .addOnSuccessListener {
                if (VideoPlayer.card === card) startAd(playerView, it, showFinalAd)
            }.addOnFailureListener {
                if (VideoPlayer.card === card) startAd(playerView, null, showFinalAd)
            }
    }

    /**
     * The ad tag is the video ad unit with macros appended, plus "&paln=<nonce>" when a nonce
     * exists; for nonce "abc" the suffix is "&paln=abc".
     */
    private fun startAd(playerView: PlayerView, nonceManager: NonceManager?, showAd: Boolean) {
        val imaSdkSettings = ImaSdkSettingsImpl()
        imaSdkSettings.ppid = UserProfile.userPPID
        val adsLoader = ImaAdsLoader.Builder(playerView.context)
            .setImaSdkSettings(imaSdkSettings)
            .setAdEventListener { adEvent ->
                if (adEvent.type == AdEvent.AdEventType.COMPLETED || adEvent.type == AdEvent.AdEventType.SKIPPED) {
                    // Content starts once the ad is done; in an ad pod each completed ad calls
                    // this again, which is why startVideo cancels the earlier tracker.
                    startVideo(nonceManager)
                    sendSegmentAdEvent("Video Ad Completed")
                }

                // Clicks are reported to PAL only when a nonce manager was obtained.
                if (adEvent.type == AdEvent.AdEventType.TAPPED) {
                    nonceManager?.sendAdClick()
                }

                // On ad load, the load is recorded for analytics and playback is forced on so the
                // ad starts.
                if (adEvent.type == AdEvent.AdEventType.LOADED) {
                    val adName = MonetizationConfig.getVideoAdUnit(card)
                    AnalyticsCollector.loadPreRollAdData(adName, card?.title ?: "")
                    sendSegmentAdEvent(event = "Video Ad Started")
                    player?.playWhenReady = true
                }
            }.setAdErrorListener {
                // Any ad error falls through to content playback without the ad.
                it.error.printStackTrace()
                startVideo(nonceManager)
            }.build()
        VideoPlayer.adsLoader = adsLoader

        val dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(playerView.context)
        // The provider returns this same loader for any ads configuration, and the PlayerView
        // serves as the ad view provider.
        val mediaSourceFactory: MediaSource.Factory =
            DefaultMediaSourceFactory(dataSourceFactory).setLocalAdInsertionComponents(
                { adsLoader }, playerView
            )

        val player = ExoPlayer.Builder(playerView.context).setMediaSourceFactory(mediaSourceFactory).build()
        VideoPlayer.player = player
        // ImaAdsLoader needs its player set before the player is prepared, so this precedes
        // prepare below.
        adsLoader.setPlayer(player)

        // Uses the raw resource URL, before macros are appended.
        AnalyticsCollector.loadNielsenChannelInfo(card?.resourceUrl ?: "")

        playerView.apply {
            useController = true
            controllerAutoShow = true
            setShowSubtitleButton(true)
            setControllerHideDuringAds(false)
            setPlayer(player)
        }

        val videoHeightDp = playerView.layoutParams.height.pxToDp()
        val videoWidthDp = playerView.layoutParams.width.pxToDp()
        val videoUrl = appendMacrosToUrl(
            card?.resourceUrl ?: "",
            card,
            MonetizationConfig.getVideoMacros(card),
            videoHeightDp,
            videoWidthDp
        )
        var adTag = appendMacrosToUrl(
            MonetizationConfig.getVideoAdUnit(card),
            card,
            MonetizationConfig.getVideoMacros(card),
            videoHeightDp,
            videoWidthDp
        )

        // A null manager, on PAL failure or the test path, gives an empty nonce and no paln
        // parameter.
        val nonce = nonceManager?.nonce ?: ""
        if (nonce.isNotEmpty()) {
            adTag += "&paln=$nonce"
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(Uri.parse(videoUrl))
        // The ads configuration goes through a Bundle so that title and keywords keys can be added
        // before it is rebuilt from that Bundle.
        if (showAd) {
            val bundle: Bundle = MediaItem.AdsConfiguration.Builder(Uri.parse(adTag)).build().toBundle()
            if (MonetizationConfig.provideVideoMetadata(card)) {
                bundle.putString("title", card?.title ?: "")
                bundle.putString("keywords", card?.keywords ?: "")
            }
            mediaItemBuilder.setAdsConfiguration(MediaItem.AdsConfiguration.fromBundle(bundle))
        }
        player.setMediaItem(mediaItemBuilder.build())
        // Start the content and ad immediately.
        player.prepare()
        player.playWhenReady = true

        // Registered after prepare and playWhenReady are set.
        player.addListener(StartAdPlayerListener(nonceManager, playerView))
        // Returning false leaves the touch unconsumed, so the view's own handling, including the
        // controller, still runs.
        playerView.setOnTouchListener { view, motionEvent ->
            view.performClick()
            // While an ad is playing, forward the touch event to the SDK.
            if (VideoPlayer.player?.isPlayingAd == true && nonceManager != null) {
                nonceManager.sendAdTouch(motionEvent)
            }
            false
        }
    }

    fun pauseVideo() {
        player?.playWhenReady = false
    }

    fun seekTo(progress: Int) {
        // Takes seconds; 42 becomes 42000 ms.
        player?.seekTo(progress * 1000L)
    }

    /**
     * Reached from the ad callbacks on complete, skip or error; the player duration falls back to
     * 0 when no player exists.
     */
    private fun startVideo(nonceManager: NonceManager?) {
        card?.also {
            AnalyticsCollector.loadNielsenMetaData(it, player?.duration ?: 0)
        }
        // The playhead is reset to 0 before content starts.
        AnalyticsCollector.setNielsenPlayHeadPosition(0)
        nonceManager?.sendPlaybackStart()
        // The tracking loop runs on the main thread, where the player is accessed. An earlier
        // loop, e.g. from the previous ad of a pod, is cancelled first.
        tracker?.cancel()
        tracker = CoroutineScope(Dispatchers.Main).launch {
            runStartVideo()
        }
        listeners.forEach {
            it.onReady()
        }
    }

    /**
     * Cancelling the tracker stops ticks, so no progress events are sent while paused.
     */
    internal fun pausePlayer() {
        player?.pause()
        AnalyticsCollector.stopNielsen()
        listeners.forEach {
            it.onPaused()
        }
        tracker?.cancel()
    }

    /**
     * Relaunches the loop through runResumePlayer; cancelling first keeps a single loop running.
     */
    internal fun resumePlayer() {
        tracker?.cancel()
        tracker = CoroutineScope(Dispatchers.Main).launch {
            runResumePlayer()
        }
        listeners.forEach {
            it.onResumed()
        }
    }

    fun addListener(listener: PlayerListener) {
        listeners.add(listener)
    }

    /**
     * End-of-playback events go out only if a player existed, so calling release twice reports
     * once.
     */
    fun releasePlayer() {
        if (player != null) {
            AnalyticsCollector.stopNielsen()
            AnalyticsCollector.endNielsen()
            sendSegmentPlaybackEvent(event = "Video Playback Completed")
        }
        videoContentSent = false
        card = null
        player?.release()
        player = null
        adsLoader?.release()
        adsLoader = null
        tracker?.cancel()
        // Listeners hear onReleased before the list is emptied.
        listeners.forEach {
            it.onReleased()
        }
        listeners.clear()
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    /**
     * Returns early until the duration is positive, so no events are sent while the length is
     * still unknown.
     */
    internal fun trackVideo() {
        val player = player ?: return
        if (player.duration <= 0) {
            return
        }

        // The first tick of new content resets the position baselines. Otherwise seek detection,
        // the 10 s save and the milestones would compare against the previous video.
        if (!videoContentSent) {
            sendSegmentContentEvent(event = "Video Content Started")
            videoContentSent = true
            lastPosition = 0L
            lastSavedProgress = 0L
            playerProgress = 0
        }

        // With ticks at 9 s and 10 s, only the 10 s tick saves; the baseline then becomes 10000,
        // so the next save happens at 20000 or later.
        if (player.currentPosition - lastSavedProgress >= VIDEO_SAVED_INTERVAL) {
            trackVideoPlaying(player.currentPosition)
            lastSavedProgress = player.currentPosition
        }

        val prevPlayerProgress = playerProgress
        // Integer percent: 30000 ms of 120000 ms gives 25.
        playerProgress = ((player.currentPosition * 100) / player.duration).toInt()
        sendSegmentContentEvent(event = "Video Content Playing")

        // The playhead sent to AnalyticsCollector is in whole seconds and is updated only when the
        // percent changes.
        if (player.currentPosition > 0 && prevPlayerProgress != playerProgress) {
            AnalyticsCollector.setNielsenPlayHeadPosition((player.currentPosition / 1000).toInt())
        }

        // Detect seeks. If the behavior didn't come from playback, then we're positive it came from a seek
        if (player.currentPosition > 0 && lastPosition > 0 && videoContentSent) {
            // A move backwards, or more than 2 s ahead of the last tick, counts as a seek; from
            // 10000 to 15000 sends both seek events together.
            if (lastPosition > player.currentPosition || player.currentPosition > lastPosition + 2000) {
                sendSegmentPlaybackEvent(event = "Video Playback Seek Started")
                sendSegmentPlaybackEvent(event = "Video Playback Seek Completed")
            }
        }

        // Each milestone fires only on the tick that crosses it, and one tick can fire several; a
        // jump from 5 to 60 sends the 10, 25 and 50 events. Seeking back below a milestone lets it
        // fire again.
        if (playerProgress >= 10 && prevPlayerProgress < 10) {
            sendSegmentContentEvent(event = "Video Content Progress")
        }

        if (playerProgress >= 25 && prevPlayerProgress < 25) {
            AnalyticsCollector.sendFirebaseEvent("video_progress", getFirebaseProperties(25))
            sendSegmentContentEvent(event = "Video Content Progress")
        }

        if (playerProgress >= 50 && prevPlayerProgress < 50) {
            AnalyticsCollector.sendFirebaseEvent("video_progress", getFirebaseProperties(50))
            sendSegmentContentEvent(event = "Video Content Progress")
        }

        if (playerProgress >= 75 && prevPlayerProgress < 75) {
            AnalyticsCollector.sendFirebaseEvent("video_progress", getFirebaseProperties(75))
            sendSegmentContentEvent(event = "Video Content Progress")
        }

        // Positions during an ad are skipped so they don't become the seek baseline.
        if (player.isPlayingAd == false) {
            lastPosition = player.currentPosition
        }
    }

    /**
     * Position and duration are formatted by formatMillis, and missing card fields become empty
     * strings.
     */
    private fun getFirebaseProperties(percent: Int): Bundle {
        val bundle = Bundle()
        bundle.putString("video_current_time", formatMillis(player?.currentPosition ?: 0))
        bundle.putString("video_uuid", card?.uuid ?: "")
        bundle.putString("video_duration", formatMillis(player?.duration ?: 0))
        bundle.putInt("video_percent", percent)
        bundle.putString("video_provider", card?.provider ?: "")
        bundle.putString("video_title", card?.title ?: "")
        bundle.putString("video_url", card?.resourceUrl ?: "")
        bundle.putString("visible", "YES") // app is always in visible state
        return bundle
    }

    /**
     * Integer percent; with no player, the position is 0 and the duration falls back to 1, so the
     * result is 0.
     */
    internal fun sendSegmentContentEvent(event: String) {
        val position = player?.currentPosition?.toInt() ?: 0
        val duration = (player?.duration?.toInt() ?: 1)
        val percent = (position * 100) / duration

        // Airdate is the card's date, or today when it has none, formatted as yyyy-MM-dd in the
        // default locale.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val airdate = formatter.format(card?.date ?: Date())

        val payload = Builders.buildJsonObject { builder ->
            builder.put("session_id", AppController.getSessionId())
            builder.put("asset_id", card?.uuid ?: "")
            builder.put("url", card?.resourceUrl ?: "")
            builder.put("title", card?.title ?: "")
            builder.put("description", card?.summary ?: "")
            builder.put("publisher", card?.source ?: "")
            builder.put("keywords", (card?.keywordsList ?: listOf()).toJsonElement())
            builder.put("position", convertMillisToSec(player?.currentPosition ?: 0))
            builder.put("total_length", convertMillisToSec(player?.duration ?: 0))
            builder.put("percentage", percent)
            builder.put("channel", AppController.appContext.getString(R.string.app_name))
            builder.put("airdate", airdate)
            builder.put("platform", "app")
            builder.put("livestream", card?.resourceUrl?.contains(LIVE_VIDEO_SUFFIX) ?: false)
            builder.put("visible", true) // app is always in visible state
        }
        AnalyticsCollector.sendSegmentEvent(event, payload)
    }

    /**
     * Sound is the music stream volume as a percent of its maximum; 7 of 15 gives 46.
     */
    internal fun sendSegmentPlaybackEvent(event: String) {
        val audioManager = AppController.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        val percent = ((volume / maxVolume) * 100).toInt()
        val adName = MonetizationConfig.getVideoAdUnit(card)

        val payload = Builders.buildJsonObject { builder ->
            builder.put("session_id", AppController.getSessionId())
            builder.put("ad_type", "pre-roll")
            builder.put("ad_enabled", showAd)
            builder.put("video_player", "ExoPlayer")
            builder.put("full_screen", isFullScreen)
            builder.put("visible", true) // app is always in visible state
            builder.put("sound", percent)
            builder.put("platform", "app")
            builder.put("livestream", card?.resourceUrl?.contains(LIVE_VIDEO_SUFFIX) ?: false)
            // The Started event carries asset ids as lists, while every other event uses
            // single-value keys.
            if (event == "Video Playback Started") {
                builder.put("content_asset_ids", listOf(card?.uuid ?: "").toJsonElement())
                builder.put("ad_asset_ids", listOf(adName).toJsonElement())
            } else {
                builder.put("content_asset_id", card?.uuid ?: "")
                builder.put("ad_asset_id", adName)
            }
        }
        AnalyticsCollector.sendSegmentEvent(event, payload)
    }

    /**
     * Ad events identify the ad by the card's video ad unit.
     */
    private fun sendSegmentAdEvent(event: String) {
        val payload = Builders.buildJsonObject { builder ->
            builder.put("session_id", AppController.getSessionId())
            builder.put("asset_id", MonetizationConfig.getVideoAdUnit(card))
            builder.put("type", "pre-roll")
            builder.put("ad_enabled", showAd)
            builder.put("load_type", "linear")
            builder.put("visible", true) // app is always in visible state
            builder.put("platform", "app")
        }
        AnalyticsCollector.sendSegmentEvent(event, payload)
    }

    /**
     * Saves progress only for logged-in users and cards with a uuid, on the IO dispatcher.
     */
    private fun trackVideoPlaying(position: Long) {
        if (UserProfile.isLoggedIn && !card?.uuid.isNullOrEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                runTrackVideoPlaying(position)
            }
        }
    }

    /**
     * Every callback has an empty default, so implementers override only what they need.
     */
    interface PlayerListener {
        fun onReady() {}
        fun onPaused() {}
        fun onResumed() {}
        fun onError(error: Exception) {}
        fun onCompleted() {}
        fun onReleased() {}
    }
}
