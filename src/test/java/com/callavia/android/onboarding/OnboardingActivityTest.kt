/*
 * Walks onboarding from AppSetupActivity to MainActivity through each step in order: subscribe,
 * notifications, notification topics, topics, weather, reading. step() waits until the fragment in
 * frContainer has the given tag. done() presses that fragment's bDone button. After the topic
 * list, the test checks that the test server logged the topic subscription and that the Firebase
 * token is marked registered.
 */
package com.callavia.android.onboarding

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.callavia.android.*
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.onboarding.fragment.GetNotificationsFragment
import com.callavia.android.onboarding.fragment.SelectTopicsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    @Test
    fun stepsRunInOrderIntoTheMainScreen() {
        TestServer.use()
        // The notification permission is granted before the flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
        Robolectric.buildActivity(AppSetupActivity::class.java).setup()
        val screen = nextActivity() as OnboardingActivity
        fun step(tag: String): Fragment {
            var shown: Fragment? = null
            assertTrue(waitUntil { shown = screen.supportFragmentManager.findFragmentById(R.id.frContainer); shown?.tag == tag })
            return shown!!
        }
        fun done(tag: String) = step(tag).requireView().findViewById<View>(R.id.bDone).performClick()

        step("SUBSCRIBE_FRAGMENT")
        // The subscribe step is skipped rather than completed.
        screen.binding.tvSkip.performClick()
        (step("NOTIFICATION_FRAGMENT") as GetNotificationsFragment).binding.bSign.performClick()
        // The profile config's notification topics; the one turned off is left out of the registration.
        val topics = step("NOTIFICATION_LIST_FRAGMENT").requireView().findViewById<ViewGroup>(R.id.llTopics).children.toList()
        assertEquals(listOf("Breaking news\nMajor stories as they happen", "Sports\nScores and game-day news"),
            topics.map { (it as CheckBox).text.toString() })
        // This turns off the second topic, Sports, so the log must show only [breaking].
        topics[1].performClick()
        done("NOTIFICATION_LIST_FRAGMENT")
        assertTrue(waitUntil { "subscribed to [breaking]" in TestServer.log })
        assertTrue(Prefs.isFirebaseTokenRegistered())
        (step("TOPIC_FRAGMENT") as SelectTopicsFragment).binding.bSign.performClick()
        done("TOPIC_LIST_FRAGMENT")
        step("WEATHER_FRAGMENT")
        // The weather step is skipped as well. Finishing the reading step ends onboarding.
        screen.binding.tvSkip.performClick()
        done("READING_FRAGMENT")
        assertTrue(nextActivity() is MainActivity)
        // The flag checked here is the same one the other tests set to bypass onboarding.
        assertTrue(Prefs.isOnboardingShown())
    }
}
