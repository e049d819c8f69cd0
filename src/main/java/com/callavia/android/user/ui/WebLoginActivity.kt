/*
 * Shows a federated login page in a WebView and watches each navigation the page starts for a
 * "tncms-auth" cookie on the target URL; when it is found, the value goes to UserViewModel and
 * that navigation is cancelled. Cookies are cleared before the page loads, so the check doesn't
 * match a cookie left from before. The view model's loading, error and logged-in LiveData then
 * drive the progress bar, the error dialogs and a success dialog that closes the activity. The
 * "called_from" extra picks the success message and whether the subscribe flow starts afterwards.
 */
package com.callavia.android.user.ui

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import com.callavia.android.R
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActivityWebLoginBinding
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.applyScreenInsets
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class WebLoginActivity : Hilt_WebLoginActivity() {
    private val viewModel: UserViewModel by viewModels()
    lateinit var binding: ActivityWebLoginBinding
    /**
     * Stays empty when the extra is absent or null; only "subscription" and
     * "subscription_new_account" change what happens after login.
     */
    private var calledFrom: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.root.applyScreenInsets(binding.clActionBar)
        binding.clActionBar.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
        binding.ivBack.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivBack.setOnClickListener { finish() }

        ProfileConfig.loadHeader(binding.ivLogo)
        if(intent.hasExtra("called_from")){
            calledFrom = intent.getStringExtra("called_from")?:""
        }
        binding.webView.settings.javaScriptEnabled = true

        try {
            // A failure here is only logged, and the login page still loads.
            CookieManager.getInstance().removeAllCookies(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Once the auth cookie is set, hand it to the view model instead of navigating
                try {
                    val cookieManager = CookieManager.getInstance()
                    // When the URL has no cookies, getCookie gives null and split throws; the
                    // catch below turns that into default navigation.
                    val cookies = cookieManager.getCookie(request.url.toString())
                    // For example, "a=1; tncms-auth=T" matches the second entry and passes just
                    // "T" on, together with calledFrom.
                    cookies.split("; ").forEach {
                        if(it.startsWith("tncms-auth=")){
                            viewModel.authenticateByCookie(it.substring("tncms-auth=".length), calledFrom)
                            // Returning true stops the WebView from loading this URL, so the page
                            // ends at the point where the cookie appears.
                            return true
                        }
                    }
                } catch (ex: Exception){
                    ex.printStackTrace()
                }
                // Reached when no auth cookie is found, or after an error, so the WebView loads
                // the URL as usual.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        val headers = HashMap<String, String>()
        // These headers go only with this first request, not with the page's later navigations.
        headers["X-Callavia-Now-API-Version"] = "3.0"
        binding.webView.loadUrl(AdminConfig.baseUrl+"tncms/auth/federated/?source=native&return=${packageName}://login", headers)

        viewModel.isLoading.observe(this) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            if (isLoading) hideKeyboard()
        }
        viewModel.showError.observe(this) { errorMessage ->
            errorMessage?.let {
                showErrorDialog(it)
                // Clearing the error after the dialog opens keeps the same message from being
                // shown again when the LiveData is observed later.
                viewModel.consumeError()
            }
        }
        viewModel.userLoggedIn.observe(this) { loggedIn ->
            if (loggedIn) {
                viewModel.loginCompleted()
                var msgText = getString(R.string.login_successful)
                if(calledFrom=="subscription") {
                    msgText = getString(R.string.thank_you_for_purchase_again)
                }
                DialogSimpleMessage.Builder().setMessage(msgText).setYesListener {
                    // Only a new-account purchase goes on to the paywall, with the "rule_json"
                    // extra or an empty string; every path then closes the activity.
                    if(calledFrom == "subscription_new_account") {
                        launchSubscribeFlow("paywall", intent.getStringExtra("rule_json") ?: "")
                    }
                    finish()
                }.show(supportFragmentManager)
                PromptUtil.actionTriggered(5, this)
            }
        }
    }

    private fun showErrorDialog(errorMessage: String) {
        DialogSimpleMessage.create(errorMessage, supportFragmentManager)
    }
}
