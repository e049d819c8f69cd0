/*
 * Robolectric tests drive the log-in and web log-in screens against TestServer and check what
 * lands in UserProfile. setUp routes the app to the test server, submit fills and sends the form,
 * and dialogAfter catches the AlertDialog that answers it. Signing up only returns the form to
 * log-in mode; the session is stored by a second click with the same fields. The web test plays
 * the browser itself: it posts the federated form by hand and hands the redirect to the WebView
 * client.
 */
package com.callavia.android.user.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.core.view.isVisible
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.user.UserProfile
import com.callavia.android.waitUntil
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Shared password; AccessControlTest signs up with it too.
 */
const val PW = "secret-pw1"

/** The dialog [action] leads to. */
fun dialogAfter(action: () -> Unit): AlertDialog {
    // Clearing first stops an older dialog still on record from satisfying the wait; if no new
    // dialog appears before waitUntil gives up, the assertion fails the test.
    ShadowAlertDialog.reset()
    action()
    assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
    return ShadowAlertDialog.getLatestAlertDialog()
}

/**
 * Fills all three fields, including the confirm field that log-in mode hides, then clicks the one
 * button used for both sign-up and log-in.
 */
fun LoginActivity.submit(email: String, password: String, confirm: String = password) {
    binding.etEmail.setText(email)
    binding.etPassword.setText(password)
    binding.etConfirmPassword.setText(confirm)
    binding.bLogin.performClick()
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Lazy, so the activity is built on first use inside a test, after setUp has pointed the app
     * at the test server.
     */
    private val login by lazy {
        Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("called_from", "profile")).setup().get()
    }

    @Before
    fun setUp() = TestServer.use()

    @Test
    fun signUpThenLogInStoresTheSession() {
        login.binding.tvCreateAccount.performClick()
        login.submit("new-user@example.com", PW)
        // The confirm field going away marks the switch back to log-in mode after a successful
        // sign-up, and the create-account link goes with it.
        assertTrue(waitUntil { !login.binding.layoutTextInputConfirmPassword.isVisible })
        assertFalse(login.binding.tvCreateAccount.isVisible)
        assertFalse(UserProfile.isLoggedIn)

        // The email and password typed for sign-up are still in the fields, so this click logs in
        // with them.
        val done = dialogAfter { login.binding.bLogin.performClick() }
        assertEquals(login.getString(R.string.login_successful), shadowOf(done).message.toString())
        assertTrue(UserProfile.isLoggedIn)
        assertEquals("new-user@example.com", UserProfile.userName)
    }

    @Test
    fun signUpChecksAndAWrongPasswordShowTheirErrors() {
        // Registers the address first so the duplicate case below meets an existing account.
        TestServer.post("users/signup", mapOf("email" to "checks@example.com", "password" to PW))
        fun error(email: String, password: String, confirm: String = password) =
            shadowOf(dialogAfter { login.submit(email, password, confirm) }).message.toString()
        login.binding.tvCreateAccount.performClick()
        assertEquals(login.getString(R.string.error_password_mismatch), error("a@example.com", PW, "other-pw1"))
        assertEquals(login.getString(R.string.error_empty_password), error("a@example.com", ""))
        assertEquals(login.getString(R.string.error_invalid_email), error("a@example", PW))
        // An empty email gets the invalid-address message rather than a message of its own.
        assertEquals(login.getString(R.string.error_invalid_email), error("", PW))
        assertEquals("An account with this e-mail already exists.", error("checks@example.com", PW))

        // A second click switches back to log-in mode, where the empty and wrong password cases
        // are checked.
        login.binding.tvCreateAccount.performClick()
        assertEquals(login.getString(R.string.error_login_fields), error("checks@example.com", ""))
        assertEquals("Wrong e-mail or password.", error("checks@example.com", "wrong-pw1"))
        assertFalse(UserProfile.isLoggedIn)
    }

    @Test
    fun webLoginExchangesTheFederatedCookieForASession() {
        TestServer.post("users/signup", mapOf("email" to "web@example.com", "password" to PW))
        val web = Robolectric.buildActivity(WebLoginActivity::class.java).setup().get().binding.webView
        val page = shadowOf(web).lastLoadedUrl
        assertTrue(page.startsWith(TestServer.baseUrl + "tncms/auth/federated/"))

        // Robolectric's WebView records the URL but loads no page, so the test posts the form
        // itself; redirects are not followed so that the Set-Cookie and Location of this response
        // stay readable.
        val form = URL(page).openConnection() as HttpURLConnection
        form.instanceFollowRedirects = false
        form.requestMethod = "POST"
        form.doOutput = true
        // The at sign is percent-encoded, as form data requires.
        form.outputStream.use { it.write("email=web%40example.com&password=$PW".toByteArray()) }
        // Puts the session cookie where the WebView client can read it, as a real WebView would
        // have stored it.
        CookieManager.getInstance().setCookie(TestServer.baseUrl, form.getHeaderField("Set-Cookie"))
        val redirect = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(form.getHeaderField("Location"))
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the client takes over the redirect instead of letting the WebView load it;
        // the log-in then completes later, hence the wait.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        assertTrue(waitUntil { UserProfile.isLoggedIn })
        assertEquals("web@example.com", UserProfile.userName)
    }
}
