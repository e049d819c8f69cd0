/*
 * Toggles bookmarks on for an article and a card, and checks that both are kept across a reopen of
 * the database. A second toggle must remove only the article's bookmark.
 */
package com.callavia.android.db

import com.callavia.android.AppController
import com.callavia.android.articledetail.model.Article
import com.callavia.android.feed.model.Card
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbUtilTest {
    // A restarted app opens app.db anew.
    private fun restart() = DbUtil.init(AppController.appContext)

    private fun marks() = listOf(DbUtil.isBookmarked("article-1"), DbUtil.isBookmarked("card-1"))

    @Test
    fun bookmarksSurviveRestartUntilToggledOff() {
        // Starts from a freshly opened database.
        restart()
        val article = Article(id = "article-1")
        DbUtil.toggleBookmark(article)
        DbUtil.toggleBookmark(Card(id = "card-1"))
        restart()
        assertEquals(listOf(true, true), marks())
        // Toggling the same article again removes its bookmark.
        DbUtil.toggleBookmark(article)
        restart()
        assertEquals(listOf(false, true), marks())
    }
}
