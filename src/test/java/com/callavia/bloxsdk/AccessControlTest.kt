/*
 * Follows one reader through the access rules served by TestServer. A metered premium run counts
 * down and ends in a hard wall, an opinion nag can be closed, and an article with no rule opens
 * freely. At the end the same premium article opens once the reader has signed up, logged in and
 * been marked a subscriber on the server.
 */
package com.callavia.bloxsdk

import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.articledetail.*
import com.callavia.android.user.*
import com.callavia.android.user.ui.*
import com.callavia.android.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AccessControlTest {
    @Test
    fun meterNagNoRuleAndSubscriber() {
        TestServer.use()
        val premium = listOf("article-2", "article-4", "article-5", "article-6")
        val reader = reader(premium[0], premium)
        val wall = reader.binding.clRestricted
        fun open(id: String) = reader.model.loadArticle(id).also { reader.waitFor(id) }
        fun shown() = wall.tvRestrictedMessage.text.toString().takeIf { wall.root.isVisible }
        // Starting on premium[0], each pass checks the count left, then steps on: left 2 moves to
        // premium[1] and left 0 to premium[3], where the meter is used up.
        for (left in 2 downTo 0) {
            assertEquals(reader.getString(R.string.meter_message, left, 3), shown())
            reader.binding.ivNext.performClick()
            reader.waitFor(premium[3 - left])
        }
        assertEquals("You have read your free investigations. Subscribe for unlimited access.", shown())
        // Unlike the opinion nag below, the used-up meter cannot be dismissed.
        assertFalse(wall.ivClose.isVisible)

        open("opinion-1")
        assertEquals("Enjoying our opinion pages? Subscribe to support them.", shown())
        assertTrue(wall.ivClose.isVisible)
        assertEquals(3, reader.model.articleContents.value!!.size)
        open("article-1")
        assertNull(shown())

        val email = "access-sub@example.com"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.binding.tvCreateAccount.performClick()
        login.submit(email, PW)
        assertTrue(waitUntil { !login.binding.layoutTextInputConfirmPassword.isVisible })
        login.binding.bLogin.performClick()
        assertTrue(waitUntil { UserProfile.isLoggedIn })
        TestServer.post("test/subscriber", mapOf("email" to email, "active" to "1"))
        // Asks the app to re-check the user after the server has marked the account active, then
        // waits for the subscriber flag.
        ViewModelProvider(login)[UserViewModel::class.java].verifyUser()
        assertTrue(waitUntil { UserProfile.isSubscriber })
        open("article-6")
        assertNull(shown())
    }
}
