/*
 * Tests UserViewModel flows through the real screens against the test server: login by an e-mailed
 * link, logout, offers that end unpaid, and session checks. loginScreen() signs up the email and
 * opens LoginActivity. logIn() submits the password and waits for UserProfile.isLoggedIn.
 * profile() opens the main screen's last tab, bypassing onboarding. Several tests reuse a fixed
 * email across logIn calls. The link and verify tests read the server's log files and its verify
 * endpoint directly.
 */
package com.callavia.android.user

import android.app.ActivityManager
import android.app.ActivityManager.RecentTaskInfo
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.fragment.ProfileFragment
import com.callavia.android.nextActivity
import com.callavia.android.onboarding.OnboardingActivity
import com.callavia.android.onboarding.fragment.SubscribeFragment
import com.callavia.android.user.adapters.ProductAdapter
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.user.ui.PW
import com.callavia.android.user.ui.SubscribeActivity
import com.callavia.android.user.ui.dialogAfter
import com.callavia.android.user.ui.submit
import com.callavia.android.waitUntil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask

@RunWith(RobolectricTestRunner::class)
class UserViewModelTest {
    @Before
    fun setUp() = TestServer.use()

    private fun loginScreen(email: String): LoginActivity {
        TestServer.post("users/signup", mapOf("email" to email, "password" to PW))
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun logIn(email: String) = loginScreen(email).also {
        it.submit(email, PW)
        assertTrue(waitUntil { UserProfile.isLoggedIn })
    }

    private fun profile(): ProfileFragment {
        Prefs.setOnboardingShown()
        Robolectric.buildActivity(AppSetupActivity::class.java).setup()
        val main = nextActivity() as MainActivity
        main.binding.tabs.getTabAt(main.binding.tabs.tabCount - 1)!!.select()
        assertTrue(waitUntil { main.supportFragmentManager.findFragmentById(R.id.frMain) is ProfileFragment })
        return main.supportFragmentManager.findFragmentById(R.id.frMain) as ProfileFragment
    }

    /**
     * dialogAfter runs the tap and returns the dialog it opens. Its message must be the
     * billing-unavailable text, and no subscription may be recorded.
     */
    private fun unpaidAfter(tap: () -> Unit) {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_billing_unavailable), shadowOf(dialogAfter(tap)).message.toString())
        assertFalse(UserProfile.isSubscriber)
        assertEquals("", Prefs.getSubscription())
    }

    /** The e-mail login link the server sent to [email], with a further parameter after the token. */
    private fun loginLink(email: String): Uri {
        loginScreen(email).run {
            binding.etEmail.setText(email)
            binding.bEmailLogin.performClick()
        }
        // The link is searched for in server.log of every stub-state directory in the temp
        // directory. The search repeats until a line for this email appears.
        val logs = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("stub-state") }!!
        var link: String? = null
        assertTrue(waitUntil {
            link = logs.map { File(it, "server.log") }.filter { it.exists() }
                .firstNotNullOfOrNull { Regex("link for $email: (\\S+)").find(it.readText())?.groupValues?.get(1) }
            link != null
        })
        return Uri.parse("$link&utm_source=mail")
    }

    @Test
    fun emailLinkTokenLogsIn() {
        val email = "link${System.nanoTime()}@example.com"
        // A cold start with the link goes through setup to MainActivity and logs in as that email.
        Robolectric.buildActivity(AppSetupActivity::class.java, Intent(Intent.ACTION_VIEW, loginLink(email))).setup()
        assertTrue(nextActivity() is MainActivity)
        assertTrue(waitUntil { UserProfile.isLoggedIn })
        assertEquals(email, UserProfile.userName)

        // With the main screen running, the launch screen logs in by itself and closes.
        Prefs.setAuthToken("", 0)
        // A fake recent task whose base is MainActivity makes the main screen appear to be
        // running.
        val task = ShadowAppTask.newInstance()
        shadowOf(task).setTaskInfo(RecentTaskInfo().apply { baseActivity = ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java) })
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        val again = "again${System.nanoTime()}@example.com"
        val setup = Robolectric.buildActivity(AppSetupActivity::class.java, Intent(Intent.ACTION_VIEW, loginLink(again))).setup().get()
        // The setup screen finishes itself once it has logged in with the second link.
        assertTrue(waitUntil { setup.isFinishing })
        assertEquals(again, UserProfile.userName)
    }

    @Test
    fun logoutFromTheProfileEndsTheSession() {
        logIn("logout@example.com")
        val token = Prefs.getAuthToken()
        val profile = profile()
        assertTrue(waitUntil { profile.binding.llLogout.isVisible })
        // Confirming the logout dialog hides the logout row and clears the stored token.
        dialogAfter { profile.binding.llLogout.performClick() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { !profile.binding.llLogout.isVisible })
        assertFalse(UserProfile.isLoggedIn)
        assertEquals("", Prefs.getAuthToken())
        // The old token must now be refused by the server with 401.
        val verify = URL(TestServer.baseUrl + "users/verify?token=$token").openConnection() as HttpURLConnection
        assertEquals(401, verify.responseCode)
    }

    @Test
    fun subscribeStepAndProfileShowTheOffersAndEndUnpaid() {
        // Not logged in, the onboarding subscribe step must list two offers before its button is
        // tried.
        Robolectric.buildActivity(AppSetupActivity::class.java).setup()
        val onboarding = nextActivity() as OnboardingActivity
        assertTrue(waitUntil { onboarding.supportFragmentManager.findFragmentByTag("SUBSCRIBE_FRAGMENT") != null })
        val step = onboarding.supportFragmentManager.findFragmentByTag("SUBSCRIBE_FRAGMENT") as SubscribeFragment
        assertTrue(waitUntil { step.binding.rvOffers.adapter?.itemCount == 2 })
        unpaidAfter { step.binding.bSubscribe.performClick() }

        logIn("offers@example.com")
        val profile = profile()
        assertTrue(waitUntil { profile.binding.llSubscribe.isVisible })
        profile.binding.llSubscribe.performClick()
        val offers = nextActivity() as SubscribeActivity
        // SubscribeActivity hosts the fragment in android.R.id.content. The buy button of the
        // second offer is tried.
        val rows = (offers.supportFragmentManager.findFragmentById(android.R.id.content) as SubscribeFragment).binding.rvOffers
        assertTrue(waitUntil { rows.findViewHolderForAdapterPosition(1) != null })
        unpaidAfter { (rows.findViewHolderForAdapterPosition(1) as ProductAdapter.ViewHolder).binding.bBuy.performClick() }
    }

    @Test
    fun verifyRefreshesTheUserAndEndsAnExpiredOrRefusedSession() {
        val email = "session@example.com"
        val login = logIn(email)
        // Remembered, the password is stored only encrypted.
        assertEquals(PW, Prefs.getUserPassword())
        // No value in the default shared preferences may contain the plain password.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).all.values.any { "$it".contains(PW) })
        val model = ViewModelProvider(login)[UserViewModel::class.java]
        // Calls verifyUser on the login screen and waits until the model stops loading.
        fun verify() {
            login.verifyUser()
            assertTrue(waitUntil { model.isLoading.value == false })
        }
        // The server marks the account as an active subscriber, and the next verify must pick this
        // up.
        TestServer.post("test/subscriber", mapOf("email" to email, "active" to "true"))
        verify()
        assertTrue(UserProfile.isSubscriber)

        val token = Prefs.getAuthToken()
        // later is one hour ahead, so later - 7200 is one hour ago. With that expiry the user
        // counts as logged out and not a subscriber.
        val later = System.currentTimeMillis() / 1000 + 3600
        Prefs.setAuthToken(token, later - 7200)
        assertFalse(UserProfile.isLoggedIn)
        assertFalse(UserProfile.isSubscriber)

        Prefs.setAuthToken(token, later)
        // With the admin base URL at a loopback port, the verify request fails and the token is
        // kept. TestServer.use() then runs again, as in setUp, before the next case.
        Prefs.setAdminBaseUrl("http://127.0.0.1:9/")
        verify()
        assertEquals(token, Prefs.getAuthToken())
        TestServer.use()

        // With a refused token but the remembered password, the user ends up logged in under a new
        // token that differs from both.
        Prefs.setAuthToken("refused", later)
        verify()
        assertTrue(UserProfile.isLoggedIn)
        assertFalse(Prefs.getAuthToken() in listOf(token, "refused"))

        // With the saved password cleared, a refused token ends the session. The token becomes
        // empty and the model asks for a login.
        Prefs.saveUserPassword("")
        Prefs.setAuthToken("refused", later)
        verify()
        assertFalse(UserProfile.isLoggedIn)
        assertEquals("", Prefs.getAuthToken())
        assertTrue(model.promptToLogin.value == true)
    }
}
