/*
 * Routes app analytics to Firebase, Segment, Chartbeat and Customer.io, and writes Nielsen
 * measurement only to the log. Firebase and Segment clients are built lazily on first use and stay
 * null when not set up, so sends to them then do nothing. Every service call runs inside send,
 * which logs a failure under the service's name and swallows it. Compound events such as an
 * article view fan out to several services in turn.
 */
package com.callavia.android.utilities

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.callavia.android.AppController
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.feed.model.Card
import com.callavia.android.user.UserProfile
import com.chartbeat.androidsdk.Tracker
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.segment.analytics.kotlin.android.Analytics
import com.segment.analytics.kotlin.core.compat.Builders
import io.customer.sdk.CustomerIO
import kotlinx.serialization.json.JsonObject

/**
 * Hands each event to the service its name says. Firebase runs only when the app is set up for it,
 * Segment only with a write key, Chartbeat and Customer.io only when the profile config enables
 * them; Nielsen measurement is only logged. A failing service never stops the app.
 */
object AnalyticsCollector {
    private const val TAG = "Analytics"

    /**
     * Built once on first use. It is null when no FirebaseApp exists at that moment, and it stays
     * null for the rest of the process.
     */
    private val firebase: FirebaseAnalytics? by lazy {
        val context = AppController.appContext
        if (FirebaseApp.getApps(context).isEmpty()) null else FirebaseAnalytics.getInstance(context)
    }

    /**
     * An empty write key leaves the client null. The key is read once, on first use.
     */
    private val segment by lazy {
        val context = AppController.appContext
        context.getString(R.string.segment_write_key).takeIf { it.isNotEmpty() }?.let { Analytics(it, context) }
    }

    /**
     * Catches Exception only. A failure is logged as a warning with the service name, and the
     * caller carries on.
     */
    private fun send(service: String, action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            Log.w(TAG, "$service: ${e.message}")
        }
    }

    /**
     * A screen view goes to Firebase as its standard screen-view event with the screen name, and
     * to Segment as a screen call.
     */
    fun sendScreenEvent(name: String) {
        sendFirebaseEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
        })
        sendSegmentScreenEvent(name)
    }

    fun sendSegmentScreenEvent(name: String) = send("Segment") { segment?.screen(name) }

    fun sendFirebaseEvent(name: String, params: Bundle) = send("Firebase") { firebase?.logEvent(name, params) }

    fun sendSegmentEvent(event: String, payload: JsonObject) = send("Segment") { segment?.track(event, payload) }

    /**
     * The checks run in order. A subscriber is always logged in as well, since UserProfile
     * requires it, so the subscriber case must come first to be marked paid.
     */
    fun sendChartBeatUserStatus() = send("Chartbeat") {
        when {
            UserProfile.isSubscriber -> Tracker.setUserPaid()
            UserProfile.isLoggedIn -> Tracker.setUserLoggedIn()
            else -> Tracker.setUserAnonymous()
        }
    }

    /**
     * The user id is preferred; without one, the user's e-mail is used as the identity.
     */
    fun customerIdentify(context: Context) = send("Customer.io") {
        if (CustomizationConfig.enableCustomerIO()) {
            CustomerIO.instance().identify(UserProfile.getUserId() ?: UserProfile.userName)
        }
    }

    /**
     * Firebase and Segment both get the article's id, title and method, and Segment also gets its
     * URL. Chartbeat gets the view only when the config enables it. Each service is guarded
     * separately, so one failing does not stop the others.
     */
    fun sendArticleEvent(context: Context, article: Article, whereFrom: String) {
        sendFirebaseEvent("article_view", Bundle().apply {
            putString("asset_uuid", article.id)
            putString("title", article.title)
            putString("method", whereFrom)
        })
        sendSegmentEvent("Article Viewed", Builders.buildJsonObject { builder ->
            builder.put("asset_id", article.id)
            builder.put("title", article.title)
            builder.put("url", article.url)
            builder.put("method", whereFrom)
        })
        if (CustomizationConfig.enableChartBeatAnalytics()) {
            send("Chartbeat") { Tracker.trackView(context, article.url, article.title) }
        }
    }

    /**
     * Only Firebase is told. The flag picks author_follow or author_unfollow as the event name.
     */
    fun followAuthor(authorId: String, follow: Boolean, source: String) {
        sendFirebaseEvent(if (follow) "author_follow" else "author_unfollow", Bundle().apply {
            putString("author_id", authorId)
            putString("method", source)
        })
    }

    fun loadPreRollAdData(adName: String, title: String) = nielsen("pre-roll $adName: $title")

    fun loadNielsenChannelInfo(url: String) = nielsen("channel $url")

    /**
     * The duration is logged in seconds, as convertMillisToSec turns it.
     */
    fun loadNielsenMetaData(card: Card, durationMs: Long) =
        nielsen("content ${card.uuid} (${convertMillisToSec(durationMs)} s)")

    fun setNielsenPlayHeadPosition(seconds: Int) = nielsen("playhead $seconds")

    fun stopNielsen() = nielsen("stop")

    fun endNielsen() = nielsen("end")

    /**
     * Every Nielsen call ends here as a debug log line, and no measurement service is contacted.
     */
    private fun nielsen(message: String) {
        Log.d(TAG, "Nielsen $message")
    }
}
