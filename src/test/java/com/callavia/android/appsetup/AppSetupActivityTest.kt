/*
 * Drives the setup screen against the stub server. It checks which screen follows on a first start
 * and on a later one, when the upgrade dialog appears, and how a failed load recovers through the
 * retry dialog. Each test sets the admin base URL itself before the screen starts.
 */
package com.callavia.android.appsetup

import android.app.Activity
import android.app.AlertDialog
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.nextActivity
import com.callavia.android.onboarding.OnboardingActivity
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.waitUntil
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppSetupActivityTest {

    @Test
    fun firstStartOpensOnboardingAndLaterStartsTheMainScreen() {
        TestServer.use()
        Robolectric.buildActivity(AppSetupActivity::class.java).setup()
        assertTrue(nextActivity() is OnboardingActivity)
        // Setup has stored the main configuration it fetched.
        assertTrue(Prefs.getMainConfig().isNotEmpty())

        // With onboarding marked as shown, the same setup path leads to the main screen instead.
        Prefs.setOnboardingShown()
        Robolectric.buildActivity(AppSetupActivity::class.java).setup()
        assertTrue(nextActivity() is MainActivity)
    }

    @Test
    fun upgradePromptShowsOnlyWhileTheAppIsBelowTheMinimumVersion() {
        TestServer.use()
        // Uses the stub's real profile, so only the minimum version differs below.
        val profile = URL(TestServer.baseUrl + "app/profile").readText()
        // A plain activity only hosts the dialog.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The app is version 219; the stub's minimum is 1 and its upgrade prompt due after no actions.
        Prefs.setProfileConfig(profile)
        PromptUtil.actionTriggered(5, screen)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // Raising the minimum to 220, one above the app's version, must bring up the prompt for
        // the same action count.
        Prefs.setProfileConfig(profile.replace("\"android_min_version\": \"1\"", "\"android_min_version\": \"220\""))
        PromptUtil.actionTriggered(5, screen)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun networkErrorOffersRetryThatLoadsOnceTheServerAnswers() {
        // No server answers at this address, so setup's load fails and the error dialog appears.
        Prefs.setAdminBaseUrl("http://127.0.0.1:9/")
        val activity = Robolectric.buildActivity(AppSetupActivity::class.java).setup().get()
        // The dialog appears only after the failed request returns, so the test waits for it.
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.retry), retry.text.toString())

        // The server is set before the click, so the retried load reaches it and setup goes on to
        // onboarding.
        TestServer.use()
        retry.performClick()
        assertTrue(nextActivity() is OnboardingActivity)
    }
}
