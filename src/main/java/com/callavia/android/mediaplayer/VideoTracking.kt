package com.callavia.android.mediaplayer

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.callavia.android.utilities.network.apiPost
import com.google.ads.interactivemedia.pal.NonceManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

private const val TRACK_INTERVAL = 1000L

/**
 * The tracking loop of the playing video: one [VideoPlayer.trackVideo] tick a second until the
 * tracker job is cancelled (pause, release or a new loop).
 */
internal suspend fun runStartVideo() {
    while (coroutineContext.isActive) {
        if (VideoPlayer.isPlaying()) {
            VideoPlayer.trackVideo()
        }
        delay(TRACK_INTERVAL)
    }
}

/**
 * Resumes playback and its tracking loop.
 */
internal suspend fun runResumePlayer() {
    VideoPlayer.player?.play()
    runStartVideo()
}

/**
 * Saves the position of the playing video for the logged-in user, so the server's markers
 * (parseContinueWatchingMarkers) can continue it later.
 */
internal suspend fun runTrackVideoPlaying(position: Long) {
    val id = VideoPlayer.card?.uuid ?: return
    try {
        apiPost("video/position", mapOf("asset_id" to id, "position" to position.toString()))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Follows the player's state: tracking pauses and resumes with playback, and the end of the
 * video or an error reaches the listeners.
 */
internal class StartAdPlayerListener(
    private val nonceManager: NonceManager?,
    private val playerView: PlayerView,
) : Player.Listener {
    private var playing = false

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playerView.keepScreenOn = isPlaying
        if (isPlaying == playing) return
        playing = isPlaying
        if (isPlaying) {
            VideoPlayer.resumePlayer()
        } else {
            VideoPlayer.tracker?.cancel()
            VideoPlayer.listeners.forEach { it.onPaused() }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            VideoPlayer.trackVideo()
            VideoPlayer.listeners.forEach { it.onCompleted() }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        VideoPlayer.tracker?.cancel()
        VideoPlayer.listeners.forEach { it.onError(error) }
    }
}
