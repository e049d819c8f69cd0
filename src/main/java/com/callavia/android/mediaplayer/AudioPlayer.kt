package com.callavia.android.mediaplayer

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.callavia.android.AppController
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.network.isValidURL

/**
 * Plays the audio of feed cards, one at a time: the tapped card first, then the cards after it.
 * A card's audio is its resource url, taken relative to the server when it is not a full url. Its
 * notification goes when the queue ends or the player is released.
 */
object AudioPlayer {
    private var player: ExoPlayer? = null
    private var queue: List<Card> = emptyList()

    fun play(context: Context, cards: List<Card>, card: Card) {
        VideoPlayer.releasePlayer()
        releasePlayer()
        queue = cards.dropWhile { it != card }.ifEmpty { listOf(card) }
        val appContext = context.applicationContext
        player = ExoPlayer.Builder(appContext).build().apply {
            setMediaItems(queue.map { MediaItem.fromUri(audioUrl(it)) })
            addListener(object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    queue.getOrNull(currentMediaItemIndex)?.let { AudioNotification.show(appContext, it) }
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) AudioNotification.dismissNotification(appContext)
                }
            })
            prepare()
            playWhenReady = true
        }
        AudioNotification.show(appContext, queue[0])
    }

    fun releasePlayer() {
        if (player != null) AudioNotification.dismissNotification(AppController.appContext)
        player?.release()
        player = null
        queue = emptyList()
    }

    private fun audioUrl(card: Card): String =
        if (card.resourceUrl.isValidURL()) card.resourceUrl else AdminConfig.baseUrl + card.resourceUrl.removePrefix("/")
}
