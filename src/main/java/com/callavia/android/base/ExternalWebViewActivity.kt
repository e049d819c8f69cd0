package com.callavia.android.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows one web page inside the app; links on it open in the same view.
 */
class ExternalWebViewActivity : BaseActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(URL).orEmpty())
    }

    companion object {
        const val URL = "url"

        /**
         * mailto: and tel: links go to the apps that handle them instead.
         */
        fun create(context: Context, url: String) {
            val intent = if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            } else {
                Intent(context, ExternalWebViewActivity::class.java).putExtra(URL, url)
            }
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
