/*
 * Opens AuthorActivity for one author and checks the byline and three recent items loaded from the
 * test server. It then checks that the follow state outlasts the activity and that an item opens
 * its article. open() launches the screen from a plain host activity with an Author that carries
 * only names and a title. The longer byline must therefore come from the server.
 */
package com.callavia.android.search.ui

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.callavia.android.R
import com.callavia.android.TestServer
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.nextActivity
import com.callavia.android.search.adapter.SearchAdapter
import com.callavia.android.search.model.Author
import com.callavia.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthorActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * launchNewInstance only records the start, so the activity is taken from nextActivity().
     */
    private fun open(): AuthorActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AuthorActivity.launchNewInstance(host, Author(id = "author-1", firstName = "Maya", lastName = "Rivera", title = "City hall reporter"))
        return nextActivity() as AuthorActivity
    }

    @Test
    fun authorScreenShowsTheServerProfileAndItemsAndKeepsFollow() {
        TestServer.use()
        val a = open()
        assertTrue(waitUntil { a.binding.tvByline.text.startsWith("Maya Rivera covers city hall") })
        assertEquals("Maya Rivera", a.binding.tvName.text.toString())
        val rows = a.binding.rvRecentlyPublished
        assertTrue(waitUntil { rows.adapter?.itemCount == 3 && rows.findViewHolderForAdapterPosition(0) != null })
        // Each row is scrolled into view first, since a view holder exists only for a laid-out
        // row.
        val titles = (0 until 3).map { i ->
            rows.scrollToPosition(i)
            assertTrue(waitUntil { rows.findViewHolderForAdapterPosition(i) != null })
            (rows.findViewHolderForAdapterPosition(i) as SearchAdapter.ItemViewHolder).binding.tvTitle.text.toString()
        }
        val ids = mapOf(
            "River walk reopens after two-year rebuild" to "article-1",
            "Inside the flood defences: what the records show" to "article-2",
            "How the council paid for the river walk" to "article-3"
        )
        // Titles are compared as a set, so their order is not fixed.
        assertEquals(ids.keys, titles.toSet())

        assertEquals(app.getString(R.string.follow_for_latest), a.binding.tvFollow.text.toString())
        a.binding.tvFollow.performClick()
        assertEquals(app.getString(R.string.following), a.binding.tvFollow.text.toString())
        // A second screen for the same author already shows "following". Its tap returns the state
        // to not followed.
        val again = open()
        assertEquals(app.getString(R.string.following), again.binding.tvFollow.text.toString())
        again.binding.tvFollow.performClick()
        assertEquals(app.getString(R.string.follow_for_latest), again.binding.tvFollow.text.toString())

        // The first screen's list is still used. Its third row must open the article whose id
        // matches that row's title.
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val article = shadowOf(app).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, article.component!!.className)
        assertEquals(ids[titles[2]], article.getStringExtra(ArticleDetailActivity.ARTICLE_ID))
    }
}
