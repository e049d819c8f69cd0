/*
 * Hosts the onboarding steps. The view model decides which step comes next, and this activity
 * swaps in the matching fragment whenever the step changes. A null step means onboarding is over,
 * so the flag is saved and the main screen replaces this activity. Skip and the steps' own
 * leaveStep calls both advance through OnboardingViewModel.next.
 */
package com.callavia.android.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.isVisible
import com.callavia.android.R
import com.callavia.android.base.BaseActivity
import com.callavia.android.databinding.ActivityOnboardingBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.onboarding.OnboardingFragment.*
import com.callavia.android.onboarding.fragment.GetNotificationsFragment
import com.callavia.android.onboarding.fragment.ReadingFragment
import com.callavia.android.onboarding.fragment.SelectTopicsFragment
import com.callavia.android.onboarding.fragment.SubscribeFragment
import com.callavia.android.onboarding.fragment.TopicListFragment
import com.callavia.android.onboarding.fragment.WeatherFragment

/**
 * Runs the onboarding steps one after another; Skip moves on to the next step. After the last
 * one, onboarding is marked as shown and the main screen opens.
 */
class OnboardingActivity : BaseActivity() {
    lateinit var binding: ActivityOnboardingBinding
    private val viewModel: OnboardingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvSkip.setOnClickListener { viewModel.next() }
        // The progress bar follows the view model's loading flag, which is set while push topics
        // are being registered.
        viewModel.isLoading.observe(this) { binding.progressBar.isVisible = it }
        viewModel.step.observe(this) { step ->
            if (step == null) finishOnboarding() else showStep(step)
        }
        // Only a fresh start picks the first step. After recreation the view model still holds the
        // step, and LiveData delivers it again to the new observer.
        if (savedInstanceState == null) viewModel.start()
    }

    private fun showStep(step: OnboardingFragment) {
        // The step on screen is kept when the activity is recreated.
        val tag = step.name
        // On recreation the fragment manager has already restored this fragment, and replacing it
        // would discard its state and replay the animation.
        if (supportFragmentManager.findFragmentByTag(tag) != null) return
        // This when has no else, so a new enum step will not compile until it is given a fragment
        // here.
        val fragment = when (step) {
            SUBSCRIBE_FRAGMENT -> SubscribeFragment()
            NOTIFICATION_FRAGMENT -> GetNotificationsFragment()
            NOTIFICATION_LIST_FRAGMENT -> TopicListFragment.create(notifications = true)
            TOPIC_FRAGMENT -> SelectTopicsFragment()
            TOPIC_LIST_FRAGMENT -> TopicListFragment.create(notifications = false)
            WEATHER_FRAGMENT -> WeatherFragment()
            READING_FRAGMENT -> ReadingFragment()
        }
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            .replace(R.id.frContainer, fragment, tag)
            .commit()
    }

    private fun finishOnboarding() {
        Prefs.setOnboardingShown()
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing here means Back from the main screen does not return to onboarding.
        finish()
    }
}
