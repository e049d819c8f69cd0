/*
 * Routes link taps in an article web view: the first navigation the WebView asks about loads in
 * place, and every later one is taken over and opened in the app's own web view activity for
 * base-app-domain URLs, or in a Custom Tab otherwise. The urlLoaded flag carries that state
 * between calls.
 */
package com.callavia.android.articledetail.viewholders

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.customviews.ScrollableWebView
import com.callavia.android.utilities.network.isBaseAppDomain

class ArticleWebViewClient(private val webView: ScrollableWebView) : WebViewClient() {

    var urlLoaded = false

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        if (urlLoaded) {
            val urlStr = request?.url.toString()
            if (urlStr.isBaseAppDomain()) {
                ExternalWebViewActivity.create(webView.context, urlStr)
            } else {
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(webView.context, Uri.parse(urlStr))
            }
            return true
        }
        urlLoaded = true
        // Returning false lets the WebView load this first URL itself.
        return false
    }
}
