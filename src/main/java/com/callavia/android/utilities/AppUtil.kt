package com.callavia.android.utilities

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import com.callavia.android.AppController
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.eedition.ui.EEditionPagesActivity
import com.callavia.android.electiondetail.ElectionDetailActivity
import com.callavia.android.utilities.network.apiGet
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.getString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the screen for an asset by its type: elections, e-editions, links, and articles for any
 * other type. With no id, the url is resolved by the server to an asset; a url it does not know
 * opens in the in-app browser.
 */
fun openAsset(context: Context, id: String, assetType: String, method: String, url: String, date: String = "") {
    if (id.isEmpty()) {
        if (url.isEmpty()) return
        CoroutineScope(Dispatchers.Main).launch {
            val asset = try {
                getJsonFromString(apiGet("assets/resolve", mapOf("url" to url)))
            } catch (e: Exception) {
                null
            }
            val resolvedId = asset?.let { getString(it, "id") }.orEmpty()
            if (resolvedId.isEmpty()) ExternalWebViewActivity.create(context, url)
            else openAsset(context, resolvedId, getString(asset!!, "type"), method, url, getString(asset, "date"))
        }
        return
    }
    val intent = when (assetType) {
        "election" -> return ElectionDetailActivity.openElectionDetails(context, id)
        "link" -> return ExternalWebViewActivity.create(context, url)
        "eedition", "edition" -> Intent(context, EEditionPagesActivity::class.java)
            .putExtra("edition_id", id)
            .putExtra("edition_date", date)
        else -> Intent(context, ArticleDetailActivity::class.java)
            .putExtra(ArticleDetailActivity.ARTICLE_ID, id)
            .putExtra(ArticleDetailActivity.WHERE_FROM, method)
    }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Opens an in-app message action such as "article?uuid=ID": the last path segment is the asset
 * type and the uuid parameter its id. Without a uuid the url itself is opened.
 */
suspend fun openActionUrl(url: String) = withContext(Dispatchers.Main) {
    val uri = Uri.parse(url)
    val id = uri.getQueryParameter("uuid").orEmpty()
    openAsset(AppController.appContext, id, uri.lastPathSegment.orEmpty(), "in_app_message", if (id.isEmpty()) url else "")
}

fun getUTCTimestamp(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

/**
 * True when one of the app's tasks has the named activity at its root or on top.
 */
fun hasActivityRunning(context: Context, className: String): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return manager.appTasks.any {
        it.taskInfo.baseActivity?.className == className || it.taskInfo.topActivity?.className == className
    }
}

fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

fun Int.pxToDp(): Int = (this / Resources.getSystem().displayMetrics.density).roundToInt()

/**
 * "m:ss", or "h:mm:ss" from one hour up.
 */
fun formatMillis(millis: Long): String {
    val seconds = millis.coerceAtLeast(0) / 1000
    return if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
}

fun convertMillisToSec(millis: Long): Long = millis / 1000
