package com.callavia.android.mainactivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.callavia.android.AppController
import com.callavia.android.feed.model.Card
import com.callavia.android.mediaplayer.AudioPlayer

/**
 * Shared by the main screen and its fragments: which screen to open next, and audio playback.
 */
class MainViewModel : ViewModel() {
    private val _screen = MutableLiveData<String?>()
    /** The name of a screen to open ("notificationslist", "textsettings", …), null once opened. */
    val screen: LiveData<String?> = _screen

    fun openFragment(name: String) {
        _screen.value = name
    }

    fun screenOpened() {
        _screen.value = null
    }

    fun setAudioPlayer(cards: List<Card>, card: Card) {
        AudioPlayer.play(AppController.appContext, cards, card)
    }

    override fun onCleared() {
        AudioPlayer.releasePlayer()
    }
}
