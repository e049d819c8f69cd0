package com.callavia.android.onboarding

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * The onboarding steps in the order they run. A hand-off step is shown only when the step before
 * it asks for it, never when onboarding moves on by itself.
 */
enum class OnboardingFragment(val handOff: Boolean = false) {
    SUBSCRIBE_FRAGMENT,
    NOTIFICATION_FRAGMENT,
    NOTIFICATION_LIST_FRAGMENT(handOff = true),
    TOPIC_FRAGMENT,
    TOPIC_LIST_FRAGMENT(handOff = true),
    WEATHER_FRAGMENT,
    READING_FRAGMENT
}

/**
 * Leaves a screen that onboarding shares with the profile: in onboarding the next step follows,
 * elsewhere the screen closes.
 */
fun Fragment.leaveStep() {
    val activity = requireActivity()
    if (activity is OnboardingActivity) ViewModelProvider(activity)[OnboardingViewModel::class.java].next()
    else activity.onBackPressedDispatcher.onBackPressed()
}
