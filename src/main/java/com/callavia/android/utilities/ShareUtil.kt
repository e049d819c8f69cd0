/*
 * Shares an article or a feed card as plain text through the system chooser; both pass their title
 * and url to one private builder.
 */
package com.callavia.android.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.callavia.android.articledetail.model.Article
import com.callavia.android.feed.model.Card

fun Article.share(context: Context) = shareLink(context, title, url)

fun share(card: Card, context: Context) = shareLink(context, card.title, card.url)

private fun shareLink(context: Context, title: String, url: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        // An empty url sends only the title; otherwise the url goes on the line after the title.
        putExtra(Intent.EXTRA_TEXT, if (url.isEmpty()) title else "$title\n$url")
    }
    val chooser = Intent.createChooser(send, null)
    // Starting an activity from a context that is not an Activity needs a new task.
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
