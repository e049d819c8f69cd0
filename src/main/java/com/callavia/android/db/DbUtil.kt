package com.callavia.android.db

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.callavia.android.articledetail.model.Article
import com.callavia.android.feed.model.Card

/**
 * Bookmarks of articles and feed cards, and the reading history, in the app's SQLite database.
 */
object DbUtil {
    private const val BOOKMARKS = "bookmarks"
    private const val HISTORY = "history"

    private lateinit var helper: Helper
    private val db: SQLiteDatabase get() = helper.writableDatabase

    /** Opens the database of the starting app (AppController.onCreate). */
    fun init(context: Context) {
        helper = Helper(context)
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $BOOKMARKS (id TEXT PRIMARY KEY, type TEXT, title TEXT, url TEXT, saved INTEGER)")
            db.execSQL("CREATE TABLE $HISTORY (id TEXT PRIMARY KEY, title TEXT, url TEXT, viewed INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun isBookmarked(id: String): Boolean =
        DatabaseUtils.queryNumEntries(db, BOOKMARKS, "id = ?", arrayOf(id)) > 0

    fun toggleBookmark(article: Article) = toggleBookmark(article.id, "article", article.title, article.url)

    fun toggleBookmark(card: Card) = toggleBookmark(card.uuid, "card", card.title, card.url)

    private fun toggleBookmark(id: String, type: String, title: String, url: String) {
        if (isBookmarked(id)) {
            db.delete(BOOKMARKS, "id = ?", arrayOf(id))
        } else {
            db.insert(BOOKMARKS, null, ContentValues().apply {
                put("id", id)
                put("type", type)
                put("title", title)
                put("url", url)
                put("saved", System.currentTimeMillis())
            })
        }
    }

    /** Records the article as read now; reading it again moves it to the front. */
    fun saveArticleHistory(article: Article) {
        db.insertWithOnConflict(HISTORY, null, ContentValues().apply {
            put("id", article.id)
            put("title", article.title)
            put("url", article.url)
            put("viewed", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
