/*
 * String and URL helpers for network code. They cover the API version header, domain extraction
 * and comparison with the configured base URL, and loading the stored assertion URL in an
 * off-screen WebView. They also run URL, email, image and social-link checks, substitute
 * placeholder macros in URLs and build embed URLs from video links. appendMacrosToUrl reads
 * device, app and user values from AppController, Prefs, AdminConfig and UserProfile when it runs.
 */
package com.callavia.android.utilities.network

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient

import com.callavia.android.AppController
import com.callavia.android.R
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Card
import com.callavia.android.user.UserProfile

import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap

fun getDefaultHeader(): HashMap<String, String> = hashMapOf(
        "X-Callavia-Now-API-Version" to "3.0"
)

fun String.getUrlDomain(): String {
    return try {
        URI(this).host.removePrefix("www.")
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.isBaseAppDomain(): Boolean {
    return this.getUrlDomain() == AdminConfig.baseUrl.getUrlDomain()
}

fun Context.loadAssertionUrlInBackground() {
    // The WebView is never attached to a layout and destroys itself once the page finishes
    // loading.
    val webView = WebView(this)
    webView.settings.domStorageEnabled = true
    webView.loadUrl(Prefs.getAuthAssertionUrl())
    webView.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            webView.destroy()
        }
    }
}

fun String?.isValidURL(): Boolean {
    try {
        URL(this).toURI()
        return true
    } catch (e: Exception) {}
    return false
}

fun String.isSocialNetworkUrl(): Boolean {
    // Each entry is matched as a substring anywhere in the string, not only in the host.
    return listOf(
            "facebook.com", "youtube.com", "instagram.com",
            "tiktok.com", "t.me", "x.com", "twitter.com", "linkedin.com",
            "threads.net", "bsky.app", "nextdoor.com", "reddit.com", "kwai.com"
    ).any { contains(it) }
}

fun String.isResourceImage(): Boolean {
    // The extension is read from the URL and mapped through Android's MIME table. For example,
    // "…/a.png" gives "png", then "image/png", then true.
    val extension = MimeTypeMap.getFileExtensionFromUrl(this)
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    return mimeType?.contains("image") == true
}


fun String.isValidEmail(): Boolean {
    // The empty check comes first, so an empty string is rejected before the pattern runs.
    return !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun appendMacrosToUrl(startUrl: String, card: Card?, additionalParams: String, height: Int, width: Int): String {
    var url = startUrl
    if (url.isEmpty()) {
        return ""
    }

    if (additionalParams.isNotEmpty()) {
        val queryParamSeparator = if (url.contains("?")) "&" else "?"
        url += queryParamSeparator + additionalParams
    }

    Log.d("macrosUrlStart", url)

    // Keys match case-sensitively. The title, keywords, domain, user agent and app name are
    // URL-encoded; all other values are inserted as they are.
    val macros: MutableList<Pair<String, String?>> = mutableListOf(
            Pair("{WIDTH}", width.toString()),
            Pair("{HEIGHT}", height.toString()),
            Pair("{CONTENT_TITLE}", card?.title?.encode()),
            Pair("{CONTENT_LENGTH}", ""),
            Pair("{CONTENT_KEYWORD}", card?.keywords?.encode() ?: ""),
            Pair("{DEVICE_ID}", Prefs.getPPID()),
            Pair("{PLATFORM}", AppController.appContext.getString(R.string.platform_name)),
            Pair("{IFA_TYPE}", AppController.appContext.getString(R.string.ifa_type)),
            Pair("{APP_BUNDLE}", "hr.apps.n207032405"),
            Pair("{APP_DOMAIN}", AdminConfig.baseUrl.encode()),
            Pair("{AD_IDENTIFIER}", AppController.advertisingId),
            Pair("{DEVICE_USER_AGENT}", System.getProperty("http.agent")?.encode()),
            Pair("{DEVICE_IP}", AppController.publicIp),
            Pair("{APP_NAME}", AppController.appContext.getString(R.string.app_name).encode()),
            Pair("{APP_VERSION}", AppController.appContext.packageManager.getPackageInfo(AppController.appContext.packageName, 0).versionName),
            Pair("{LOGGED_IN_USER_ID}", UserProfile.getUserId()),
            Pair("{OS_VERSION}", Build.VERSION.RELEASE)
    )

    // Every occurrence of each key is replaced, and a null value becomes an empty string.
    macros.toMap().forEach {
        url = url.replace(it.key, (it.value ?: ""))
    }

    Log.d("macrosUrlEnd", url)
    return url
}

private fun String.encode(): String {
    return try {
        // URLEncoder does form encoding, so spaces become "+". A failure gives an empty string.
        URLEncoder.encode(this, "utf-8")
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.createYoutubeEmbedUrl() : String {
    var videoID = this
    // "…/watch?v=abc&t=5" gives "abc": the ID runs from after the first "v=" to the first "&", or
    // to the end of the string. Without "watch?v=", the ID is whatever follows the last "/", and a
    // string with no "/" is used whole.
    if (contains("watch?v=")) {
        videoID = videoID.substring(indexOf("v=") + 2, if (contains("&")) indexOf("&") else videoID.length)
    } else if (contains("/")) {
        videoID = videoID.substring(videoID.lastIndexOf("/") + 1)
    }
    return "http://www.youtube.com/embed/${videoID}"
}
