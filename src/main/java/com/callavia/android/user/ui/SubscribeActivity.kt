/*
 * Hosts the onboarding subscribe fragment as a standalone screen and closes itself when the
 * onboarding view model's step changes. Window insets pad the content so it sits clear of the
 * system bars.
 */
package com.callavia.android.user.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.base.BaseActivity
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.onboarding.fragment.SubscribeFragment

/** The onboarding subscribe step on its own: it closes when the step hands on, after a purchase. */
class SubscribeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Padding by the system-bar insets keeps the fragment out from under the status and
        // navigation bars. Returning CONSUMED stops the insets from being passed on to child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)) { view, insets ->
            insets.getInsets(WindowInsetsCompat.Type.systemBars()).run { view.setPadding(left, top, right, bottom) }
            WindowInsetsCompat.CONSUMED
        }
        // Only a fresh start adds the fragment. After recreation, the fragment manager restores
        // the one already there, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SubscribeFragment()).commit()
        }
        // Any value the step delivers finishes the screen, whatever that value is.
        ViewModelProvider(this)[OnboardingViewModel::class.java].step.observe(this) { finish() }
    }
}
