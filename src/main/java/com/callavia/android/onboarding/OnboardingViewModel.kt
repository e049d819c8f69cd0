package com.callavia.android.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.db.Prefs
import com.callavia.android.notifications.fetchPushToken
import com.callavia.android.notifications.registerPushTopics
import com.callavia.android.onboarding.OnboardingFragment.*
import com.callavia.android.utilities.network.parseNavigation
import kotlinx.coroutines.launch

/**
 * Walks the onboarding steps the navigation config enables. [step] is the step on screen, null
 * once onboarding is over.
 */
class OnboardingViewModel : ViewModel() {
    private val navigation = parseNavigation(Prefs.getProfileConfig())
    private val _step = MutableLiveData<OnboardingFragment?>()
    val step: LiveData<OnboardingFragment?> = _step
    val isLoading = MutableLiveData(false)
    private val _loadingSuccess = MutableLiveData(false)
    val loadingSuccess: LiveData<Boolean> = _loadingSuccess

    fun start() {
        _step.value = after(-1)
    }

    /** Shows [which] when the config enables it, else the next enabled step after it. */
    fun showFragment(which: OnboardingFragment) {
        _step.value = if (enabled(which)) which else after(which.ordinal)
    }

    fun next() {
        _step.value = after(_step.value?.ordinal ?: return)
    }

    fun consumeSuccess() {
        _loadingSuccess.value = false
    }

    /** Registers this device's push token with the server for the topics it follows. */
    fun subscribeToNotifications() {
        isLoading.value = true
        viewModelScope.launch {
            try {
                registerPushTopics(fetchPushToken())
                _loadingSuccess.value = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isLoading.value = false
        }
    }

    private fun after(ordinal: Int): OnboardingFragment? =
        OnboardingFragment.entries.drop(ordinal + 1).firstOrNull { !it.handOff && enabled(it) }

    private fun enabled(step: OnboardingFragment): Boolean = when (step) {
        SUBSCRIBE_FRAGMENT -> navigation.loginAppearance
        NOTIFICATION_FRAGMENT, NOTIFICATION_LIST_FRAGMENT -> navigation.notificationAppearance
        TOPIC_FRAGMENT, TOPIC_LIST_FRAGMENT -> navigation.topicsAppearance
        WEATHER_FRAGMENT -> navigation.weatherAppearance
        READING_FRAGMENT -> navigation.readerAppearance
    }
}
