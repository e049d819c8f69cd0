/*
 * Covers MainActivity's entry points: a web link, intent extras, a push message, and the home
 * audio slider with its bookmark button. started() and launch() are shared helpers that other
 * tests in the package also use. launch() always goes through AppSetupActivity and expects it to
 * start MainActivity next. started() reads the intents that Robolectric records for started
 * activities.
 */
package com.callavia.android.mainactivity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.*
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.feed.adapter.AudioSliderAdapter
import com.callavia.android.feed.adapter.AudioSliderAdapter.AudioSliderHolder
import com.callavia.android.notifications.MessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * Polls the shadow application until an activity start is recorded, keeping the intent the lambda
 * sees. Each read takes that intent out of Robolectric's queue, so two calls return two different
 * starts. The assertion fails if nothing starts before waitUntil times out.
 */
fun started(): Intent {
    var next: Intent? = null
    assertTrue(waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { next = it } != null })
    return next!!
}

/**
 * The given intent is handed to the setup screen rather than to MainActivity, so its link or
 * extras must survive that hand-off.
 */
fun launch(intent: Intent = Intent()): MainActivity {
    Robolectric.buildActivity(AppSetupActivity::class.java, intent).setup()
    return nextActivity() as MainActivity
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads the article id from the next recorded start, which also consumes that start.
     */
    private fun article() = started().getStringExtra(ArticleDetailActivity.ARTICLE_ID)

    @Before
    fun setUp() = TestServer.use()

    @Test
    fun linkNotificationAndPushMessageOpenTheirArticle() {
        // A VIEW link to an article page under the test server's base URL must open article-1.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(TestServer.baseUrl + "news/article-1.html")))
        assertEquals("article-1", article())
        // A second launch carries only asset_id and asset_type extras, and it must open article-2.
        val main = launch(Intent().putExtra("asset_id", "article-2").putExtra("asset_type", "article"))
        assertEquals("article-2", article())

        // The push data names article-3. The message shows as a dialog on the running main screen,
        // found by its fragment tag.
        val push = RemoteMessage.Builder("app").addData("title", "Breaking")
            .addData("asset_id", "article-3").addData("asset_type", "article").build()
        Robolectric.buildService(MessagingService::class.java).get().onMessageReceived(push)
        var dialog: AlertDialog? = null
        assertTrue(waitUntil {
            dialog = (main.supportFragmentManager.findFragmentByTag("DialogSimpleMessage") as? DialogFragment)?.dialog as? AlertDialog
            dialog?.isShowing == true
        })
        // The push title becomes the dialog message. The negative button reads "dismiss" and the
        // positive button opens the article.
        assertEquals("Breaking", shadowOf(dialog).message.toString())
        assertEquals(main.getString(R.string.dismiss), dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("article-3", article())
    }

    @Test
    fun homeShowsTheAudioSliderWhoseBookmarkPersists() {
        Prefs.setOnboardingShown()
        val main = launch()
        var cards: RecyclerView? = null
        assertTrue(waitUntil { cards = main.findViewById(R.id.rvCards); cards?.findViewHolderForAdapterPosition(0) != null })
        val rv = cards!!
        fun card() = rv.findViewHolderForAdapterPosition(0) as AudioSliderHolder
        assertEquals("Listen", main.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The first four rows are expected to have view types 0, 0, 0 and 1.
        assertEquals(listOf(0, 0, 0, 1), (0..3).map { rv.adapter!!.getItemViewType(it) })
        assertEquals("Morning briefing", card().binding.titleTextView.text.toString())

        // Each tap flips the bookmark in DbUtil at once. The icon changes later, so only the icon
        // check waits.
        card().binding.saveButton.performClick()
        assertTrue(DbUtil.isBookmarked("audio-1"))
        assertTrue(waitUntil { shadowOf(card().binding.saveButton.drawable).createdFromResId == R.drawable.bookmark_fill })
        card().binding.saveButton.performClick()
        assertFalse(DbUtil.isBookmarked("audio-1"))

        // A row that showed a card without flags shows the flag of the card it is bound to next.
        val plain = rv.findViewHolderForAdapterPosition(1) as AudioSliderHolder
        assertFalse(plain.binding.flagTextView.isVisible)
        (rv.adapter as AudioSliderAdapter).bindViewHolder(plain, 0)
        assertTrue(plain.binding.flagTextView.isVisible)
    }
}
