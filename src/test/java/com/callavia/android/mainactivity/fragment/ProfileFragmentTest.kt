/*
 * Opens the profile tab and taps each row, checking where it leads. Most checks are made while
 * logged out, and the last one after a signup. Helper functions nested in the test each look up
 * the profile fragment afresh, so they keep working after back-stack pops replace the shown
 * fragment. A row opens one of three things: an activity (login, mail), a fragment in frMain
 * (settings screens) or ExternalWebViewActivity with a server path.
 */
package com.callavia.android.mainactivity.fragment

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.core.view.isVisible
import com.callavia.android.*
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.FragmentProfileBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.launch
import com.callavia.android.mainactivity.started
import com.callavia.android.onboarding.fragment.ReadingFragment
import com.callavia.android.onboarding.fragment.TopicListFragment
import com.callavia.android.user.ui.LoginActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A row is chosen as an extension lambda on the binding. The view is therefore taken from
 * whichever ProfileFragment is shown when the lambda runs, not from a binding captured earlier.
 */
private typealias Row = FragmentProfileBinding.() -> View

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    @Test
    fun everyRowOpensWhatItNames() {
        TestServer.use()
        Prefs.setOnboardingShown()
        val main = launch()
        // The profile is the last tab.
        val tab = main.binding.tabs.getTabAt(main.binding.tabs.tabCount - 1)!!
        tab.select()
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.frMain)
        fun profile(): FragmentProfileBinding {
            assertTrue(waitUntil { shown() is ProfileFragment })
            return (shown() as ProfileFragment).binding
        }
        fun tap(row: Row) = profile().row().let { assertTrue(it.isVisible); it.performClick() }
        // Waits for the expected fragment in frMain and, when a title resource is given, checks
        // that its text is visible. Popping the back stack afterwards returns to the profile for
        // the next row.
        fun opens(row: Row, screen: Class<*>, title: Int = 0) {
            tap(row)
            assertTrue(waitUntil { screen.isInstance(shown()) })
            if (title != 0) assertTrue(main.getString(title) in visibleTexts(shown()!!.requireView()))
            main.supportFragmentManager.popBackStackImmediate()
        }
        // These rows start ExternalWebViewActivity. Its URL must be the test server's base URL
        // plus the path, for example base + "privacy".
        fun page(row: Row, path: String) = tap(row).let {
            val next = started()
            assertEquals(ExternalWebViewActivity::class.java.name, next.component!!.className)
            assertEquals(TestServer.baseUrl + path, next.getStringExtra(ExternalWebViewActivity.URL))
        }

        tap { llLogin }
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        opens({ llNotification }, TopicListFragment::class.java, R.string.lbl_notification_settings)
        opens({ llFavorites }, TopicListFragment::class.java, R.string.lbl_favorite_sections)
        opens({ llTextSettings }, TextSettingsFragment::class.java)
        opens({ llReadingExperience }, ReadingFragment::class.java)
        opens({ llWeather }, ManageWeatherFragment::class.java)
        page({ llPolicy }, "privacy")
        page({ llTerms }, "terms")
        page({ llAbout }, "about")
        page({ llNewsletter }, "newsletters/")
        tap { llContact }
        // The started intent wraps the mail intent in its EXTRA_INTENT. The inner intent is a
        // SENDTO addressed to the newsroom.
        val mail = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("newsroom@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        // A single ACTION_DOWN on the app-setting text opens the admin settings dialog.
        profile().tvAppSetting.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == main.getString(R.string.admin_settings) })

        // The signup answer holds a token and an expiry, which is divided by 1000 before it is
        // stored (5000 becomes 5), the same way the other tests store it.
        val session = JSONObject(TestServer.post("users/signup", mapOf("email" to "rows@example.com", "password" to "secret-pw1")))
        Prefs.setAuthToken(session.getString("token"), session.getLong("expires") / 1000)
        // Selecting the tab again shows the logged-in profile. The login row then opens
        // ManageAccountFragment instead of LoginActivity.
        tab.select()
        assertTrue(waitUntil { profile().llLogout.isVisible })
        opens({ llLogin }, ManageAccountFragment::class.java)
    }
}
