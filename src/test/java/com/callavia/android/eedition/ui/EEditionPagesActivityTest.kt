/*
 * Opens a four-page e-edition from the stub server and drives its page reader. Pages turn by
 * arrows, edge taps, the pages strip and tabs. Segments on a page respond to taps, and the page
 * image and its segments must fit the screen. Restricted pages show a paywall that lifts once the
 * user becomes a subscriber. open waits for the access rules to load, then starts the edition
 * through openAsset and builds the activity that was started. Page changes and segment layout
 * finish later on the main looper, so the tests wait on onPage and on segment counts rather than
 * checking at once.
 */
package com.callavia.android.eedition.ui

import android.app.Application
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.eedition.viewmodel.EEditionPagesViewModel
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.user.ui.PW
import com.callavia.android.utilities.initAccessControl
import com.callavia.android.utilities.openAsset
import com.callavia.android.waitUntil
import com.callavia.bloxsdk.AccessControl
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EEditionPagesActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read again on each use; nextStartedActivity takes the oldest started intent off the queue,
     * so each call sees the next one.
     */
    private val started get() = shadowOf(app)

    /**
     * Returns the controller, so a test can pause and resume the activity later.
     */
    private fun open() = run {
        TestServer.use()
        app.initAccessControl()
        assertTrue(waitUntil { AccessControl.rules != null })
        openAsset(app, "edition-1", "eedition", "test", "", "2026-12-15")
        // Builds the reader from the intent that openAsset started.
        Robolectric.buildActivity(EEditionPagesActivity::class.java, started.nextStartedActivity).setup()
    }

    /**
     * The leading space keeps page 1 from matching a label that ends in "11/4".
     */
    private fun EEditionPagesActivity.onPage(n: Int) = waitUntil { binding.tvPage.text.endsWith(" $n/4") }

    private val EEditionPagesActivity.paywall get() = binding.clRestricted.clRestricted.isVisible

    @Test
    fun readerTurnsPagesJumpsToPuzzlesAndOpensASegmentOnTheSecondTap() {
        val a = open().get()
        assertTrue(a.onPage(1))
        val page = { a.supportFragmentManager.findFragmentById(R.id.frContainer) as PageDetailFragment }
        assertTrue(waitUntil {
            // Also advances the looper clock, so delayed posts that place the segments get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            page().binding.flSegments.childCount == 4
        })
        val story = page().binding.flSegments.getChildAt(1)
        // A first tap only highlights the segment with an accent stroke, read here from the
        // drawable's private paint by reflection; only the second tap opens the article.
        story.performClick()
        val stroke = ReflectionHelpers.getField<Paint>(story.background as GradientDrawable, "mStrokePaint")
        assertEquals(CustomizationConfig.blockAccentColor, stroke.color)
        assertEquals(null, started.nextStartedActivity)
        story.performClick()
        val article = started.nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, article.component!!.className)
        assertEquals("article-1", article.getStringExtra(ArticleDetailActivity.ARTICLE_ID))

        a.binding.ivForward.performClick()
        assertTrue(a.onPage(2))
        // Tab 0 shows the page thumbnails; tapping the first one goes back to page 1.
        a.binding.tabLayout.getTabAt(0)!!.select()
        assertTrue(waitUntil { a.binding.rvPages.findViewHolderForAdapterPosition(0) != null })
        a.binding.rvPages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(a.onPage(1))
        // Tab 1 jumps to the last page.
        a.binding.tabLayout.getTabAt(1)!!.select()
        assertTrue(a.onPage(4))
    }

    @Test
    fun aTabActsOnceAfterThePagesLoadAgain() {
        val a = open().get()
        assertTrue(a.onPage(1))
        val model = ViewModelProvider(a)[EEditionPagesViewModel::class.java]
        var loads = 0
        // observeForever counts every emission, including the first load, so a count of two means
        // the reload has arrived.
        model.pages.observeForever { loads++ }
        model.getPages("edition-1")
        assertTrue(waitUntil { loads == 2 })
        val page = a.supportFragmentManager.findFragmentById(R.id.frContainer) as PageDetailFragment
        assertTrue(waitUntil { page.bitmap != null })
        val tabs = (0 until a.binding.tabLayout.tabCount).map { a.binding.tabLayout.getTabAt(it)!! }
        tabs.first { it.text == a.getString(R.string.tab_share) }.select()
        // Exactly one share chooser is started and the queue is empty after it, so the reloaded
        // pages did not make the tab act twice.
        assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)
        assertNull(started.nextStartedActivity)
    }

    private fun View.globalRect() = Rect().also { getGlobalVisibleRect(it) }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    fun fitToHeightAppliesAtOnceAndTheSegmentsFollowThePageImage() {
        val a = open().get()
        assertTrue(a.onPage(1))
        val page = { a.supportFragmentManager.findFragmentById(R.id.frContainer) as PageDetailFragment }
        // Waits for the page's segments to be laid out, other than [before] when given.
        fun segments(before: Int? = null): List<View> {
            val segments = page().binding.flSegments
            assertTrue(waitUntil {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // A width that differs from before shows that the new fit has been laid out.
                segments.childCount == 4 && segments.getChildAt(1).width.let { it > 0 && it != before }
            })
            return (0 until segments.childCount).map { segments.getChildAt(it) }
        }
        // Chooses a fit in the display popup, the tab before the empty trailing one.
        fun fit(choice: Int): List<View> {
            // Recorded before the change, so segments waits for a different width.
            val before = segments()[1].width
            a.binding.tabLayout.getTabAt(a.binding.tabLayout.tabCount - 2)!!.select()
            // The display popup is the latest popup window the app showed.
            started.latestPopupWindow.contentView.findViewById<View>(choice).performClick()
            return segments(before)
        }
        val root = page().binding.root
        // Child 0 is the page image and child 1 is the story segment.
        val (image, story) = fit(R.id.tvFitToHeight)
        // 600x900 page image: the full height and the width that keeps its aspect.
        assertEquals(root.height, image.height)
        assertEquals(root.height * 600 / 900, image.width)
        // In the page image's own pixels the story segment is 540 wide and starts 90 down, so it
        // scales with the image's displayed size.
        assertEquals(image.width * 540 / 600, story.width)
        assertEquals(image.height * 90 / 900, story.top)
        // Fit to width fills the root's width instead.
        val (wide) = fit(R.id.tvFitToWidth)
        assertEquals(root.width, wide.width)
    }

    @Test
    fun arrowsStopAtTheFirstAndLastPage() {
        val a = open().get()
        assertTrue(a.onPage(1))
        // On page 1 the back arrow is hidden, not only disabled.
        assertEquals(View.INVISIBLE, a.binding.ivBackward.visibility)
        assertEquals(View.VISIBLE, a.binding.ivForward.visibility)
        // Neither the left edge nor the back arrow leaves page 1.
        a.binding.vLeft.performClick()
        a.binding.ivBackward.performClick()
        assertTrue(a.onPage(1))
        // Each tap on the right edge turns one page.
        repeat(3) { a.binding.vRight.performClick() }
        assertTrue(a.onPage(4))
        assertEquals(View.INVISIBLE, a.binding.ivForward.visibility)
        assertEquals(View.VISIBLE, a.binding.ivBackward.visibility)
        // Past page 4, the edge and the arrow do nothing.
        a.binding.vRight.performClick()
        a.binding.ivForward.performClick()
        assertTrue(a.onPage(4))
    }

    @Test
    fun paywalledPagesOpenOnlyForSubscribers() {
        val controller = open()
        val a = controller.get()
        assertTrue(a.onPage(1))
        // Pages 1 and 2 are open to anyone; page 3 is restricted.
        assertFalse(a.paywall)
        assertTrue(a.binding.ivForward.isEnabled)
        a.binding.vRight.performClick()
        a.binding.vRight.performClick()
        assertTrue(a.onPage(3))
        assertTrue(a.paywall)
        // The paywall covers the page, the pages strip and the tabs, opaque, and leaves the toolbar.
        val cover = a.binding.clRestricted.root.globalRect()
        assertEquals(a.binding.toolBar.globalRect().bottom, cover.top)
        assertTrue(cover.contains(a.binding.frContainer.globalRect()) && cover.contains(a.binding.tabLayout.globalRect()))
        // Alpha 0xFF is fully opaque, so the page underneath does not show through.
        assertEquals(0xFF, (a.binding.clRestricted.root.background as ColorDrawable).alpha)
        a.binding.clRestricted.bLogin.performClick()
        assertEquals(LoginActivity::class.java.name, started.nextStartedActivity.component!!.className)
        // The message shown is the one from the access rule for editions.
        assertEquals(AccessControl.rules!!.first { it.type == "edition" }.message, a.binding.clRestricted.tvRestrictedMessage.text.toString())
        // With no close button and both arrows disabled, the user cannot leave the paywalled page.
        assertFalse(a.binding.clRestricted.ivClose.isVisible)
        assertFalse(a.binding.ivForward.isEnabled || a.binding.ivBackward.isEnabled)

        val users = ViewModelProvider(a)[UserViewModel::class.java]
        // The address is unique, so the sign-up does not clash with an account made earlier.
        val email = "eedition${System.nanoTime()}@example.com"
        users.createNewUser(email, PW, PW, "test", false)
        assertTrue(waitUntil { users.userSignedUp.value == true })
        // The stub's test subscriber switch marks the new account as an active subscriber.
        TestServer.post("test/subscriber", mapOf("email" to email, "active" to "true"))
        // Signing in after the switch lets the profile report a subscriber.
        users.authenticate(email, PW, "test", false)
        assertTrue(waitUntil { UserProfile.isSubscriber })
        // Resuming makes the reader check access again with the signed-in user.
        controller.pause().resume()
        assertFalse(a.paywall)
        assertTrue(a.binding.ivForward.isEnabled && a.binding.ivBackward.isEnabled)
    }
}
