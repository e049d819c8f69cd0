/*
 * Shows one screen that switches in place between sign-up and login, and hands what the user types
 * to UserViewModel. onCreate styles the views from CustomizationConfig and reads the "called_from"
 * extra into calledFrom. That value picks the starting mode, the prompt event names and what
 * happens after a successful login. toggleSignup rewrites the texts, the visibility and the main
 * button's click listener on each call, so the button always acts for the current mode. The
 * LiveData observers in onCreate react to the view model's state, and onResume shows a success
 * dialog to a user who is already logged in.
 */
package com.callavia.android.user.ui

import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.isVisible
import com.callavia.android.R
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.ActivityLoginBinding
import com.callavia.android.user.continueSubscribeFlow
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.showCIOBanner
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.applyScreenInsets
import com.callavia.android.utilities.hideKeyboard
import com.callavia.android.utilities.network.loadAssertionUrlInBackground
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class LoginActivity : DetectGPCSignalActivity() {
    lateinit var binding: ActivityLoginBinding
    private val viewModel: UserViewModel by viewModels()
    /**
     * Holds the mode last applied by toggleSignup. The initial true is always overwritten by the
     * toggleSignup call in onCreate, and the create-account link flips it.
     */
    private var isSignup = true
    /**
     * Stays empty when the extra is absent. Any value other than "subscription",
     * "subscription_new_account", "paywall" or "profile" takes the default (profile) branches
     * below.
     */
    private var calledFrom = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // getStringExtra returns null when the extra is missing, so the Elvis operator keeps
        // calledFrom non-null.
        if (intent.hasExtra("called_from")) {
            calledFrom = intent.getStringExtra("called_from") ?: ""
        }

        binding.root.applyScreenInsets(binding.clActionBar)

        binding.root.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.clActionBar.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
        binding.ivBack.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivBack.setOnClickListener { finish() }
        ProfileConfig.loadHeader(binding.ivLogo)
        // Coming from "subscription", the screen starts in login mode (see toggleSignup below),
        // and hiding this link means the user cannot switch to sign-up.
        binding.tvCreateAccount.isVisible = calledFrom != "subscription"
        binding.ivTop.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
        binding.ivTop.setColorFilter(CustomizationConfig.buttonTextColor)
        CustomizationConfig.setSelectedColors(binding.bLogin)
        CustomizationConfig.setOutlineColors(binding.etEmail)
        CustomizationConfig.setOutlineColors(binding.etPassword)
        CustomizationConfig.setOutlineColors(binding.etConfirmPassword)

        binding.tvLogin.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvForgotPassword.setTextColor(CustomizationConfig.sectionHeaderColor)
        arrayOf(
            binding.labelEmail,
            binding.labelConfirmPassword,
            binding.labelPassword,
            binding.etEmail,
            binding.etPassword,
            binding.etConfirmPassword,
            binding.tvResetPassword,
            binding.tvOr,
            binding.tvCreateAccount
        )
            .forEach { it.setTextColor(CustomizationConfig.sectionTextColor) }

        // User email set from subscription purchase flow
        if (calledFrom == "subscription") binding.etEmail.setText(UserProfile.userName)

        binding.tvResetPassword.paintFlags = binding.tvResetPassword.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Copies the reset link's flags, which include the underline just added, so both links are
        // drawn underlined. This line must stay after the one above.
        binding.tvCreateAccount.paintFlags = binding.tvResetPassword.paintFlags
        binding.tvResetPassword.setOnClickListener {
            // Triggers
            PromptUtil.triggerRedFastPrompt(
                this@LoginActivity,
                if (calledFrom == "paywall") "paywall_login_forget_password"
                else "profile_login_forget_password"
            )
            // Action
            ExternalWebViewActivity.create(this@LoginActivity, AdminConfig.baseUrl + "users/forgot")
        }

        // A null rememberMe hides the checkbox but defaults it to checked, and the checked state
        // is still sent to authenticate and createNewUser.
        binding.cbRememberMe.isVisible = NavigationConfig.rememberMe != null
        binding.cbRememberMe.isChecked = NavigationConfig.rememberMe ?: true
        binding.cbRememberMe.buttonTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
        binding.cbRememberMe.setTextColor(CustomizationConfig.sectionTextColor)

        binding.tvCreateAccount.setOnClickListener { toggleSignup(!isSignup) }
        // Only "subscription_new_account" starts in sign-up mode, and every other origin starts in
        // login mode. This call also sets the first bLogin listener.
        toggleSignup(calledFrom == "subscription_new_account")
        binding.bEmailLogin.setOnClickListener {
            // Requests a login link for the trimmed email alone, without reading the password
            // fields.
            viewModel.sendEmailLoginLink(binding.etEmail.text.toString().trim())
        }
        showCIOBanner(binding.cioBanner, "app_login")

        // Observers
        viewModel.isLoading.observe(this) {
            binding.progressBar.isVisible = it
            // Hides the keyboard whenever loading starts, so it does not cover the progress bar or
            // the dialog that follows.
            if (it) hideKeyboard()
        }

        // Null values are ignored. consumeError is called only after the dialog has been shown.
        viewModel.showError.observe(this) {
            if (it != null) {
                showErrorDialog(it)
                viewModel.consumeError()
            }
        }

        // Example: for "subscription_new_account" with a non-subscriber, the subscribe flow
        // resumes with the "rule_json" extra (or "" when it is absent), and the screen finishes at
        // once with no dialog. For "subscription", the thank-you text replaces the success text
        // before the dialog is shown. Any other origin gets the plain success dialog, and tapping
        // yes finishes the screen.
        viewModel.userLoggedIn.observe(this) {
            if (it) {
                PromptUtil.triggerRedFastPrompt(
                    this@LoginActivity,
                    if (calledFrom == "paywall") "paywall_login_successful"
                    else "profile_login_successful"
                )
                viewModel.loginCompleted()
                this.loadAssertionUrlInBackground()
                var msgText = getString(R.string.login_successful)
                if (calledFrom == "subscription_new_account") {
                    if (!UserProfile.isSubscriber) {
                        val ruleJson = intent.getStringExtra("rule_json")
                        // Runs before finish() so the next flow starts while this screen is still
                        // the current context.
                        this.continueSubscribeFlow(ruleJson ?: "")
                    }
                    finish()
                } else {
                    if (calledFrom == "subscription") {
                        PromptUtil.triggerRedFastPrompt(this@LoginActivity, "subscribe_checkout_completed")
                        msgText = getString(R.string.thank_you_for_purchase_again)
                    }

                    DialogSimpleMessage.Builder()
                        .setMessage(msgText)
                        .setYesListener { finish() }
                        .show(supportFragmentManager)
                    // Makes the same call as onResume, after the success dialog has been queued.
                    PromptUtil.actionTriggered(5, this)
                }
            }
        }

        // After a sign-up the screen moves to login mode and hides the mode link, so the next step
        // can only be a login.
        viewModel.userSignedUp.observe(this) {
            if (it) {
                viewModel.signUpCompleted()
                toggleSignup(false)
                binding.tvCreateAccount.isVisible = false
            }
        }

        viewModel.emailSent.observe(this) {
            if (it) {
                // Reuses the error dialog to show the success message for the login link.
                showErrorDialog(getString(R.string.email_link_success))
                viewModel.emailSentProcessed()
            }
        }

        // "profile" and "subscription_new_account" both report the same selection event when the
        // screen opens.
        if (calledFrom == "profile" || calledFrom == "subscription_new_account") {
            PromptUtil.triggerRedFastPrompt(this@LoginActivity, "profile_login_select")
        }
    }

    /**
     * Each call replaces bLogin's listener, so only the current mode's action can run. The field
     * values are read when the button is clicked, not when the mode is set.
     */
    private fun toggleSignup(isSignup: Boolean) {
        this.isSignup = isSignup
        if (this.isSignup) {
            binding.tvCreateAccount.setText(R.string.login_with_existing_account)
            binding.bLogin.setText(R.string.signup)
            binding.tvLogin.setText(R.string.create_account)
            binding.tvForgotPassword.setText(R.string.already_have_an_account)
            binding.layoutTextInputConfirmPassword.isVisible = true
            // Clears any earlier confirmation each time sign-up mode is entered, while email and
            // password are kept.
            binding.etConfirmPassword.setText("")
            binding.labelConfirmPassword.isVisible = true
            binding.bLogin.setOnClickListener {
                PromptUtil.triggerRedFastPrompt(
                    this@LoginActivity,
                    if (calledFrom == "paywall") "paywall_signup_account"
                    else "profile_signup_account"
                )
                val email = binding.etEmail.text.toString().trim()
                val pw = binding.etPassword.text.toString()
                val confirmPw = binding.etConfirmPassword.text.toString()
                // The password and its confirmation are passed unchanged, and the form does not
                // compare them here.
                viewModel.createNewUser(email, pw, confirmPw, calledFrom, binding.cbRememberMe.isChecked)
            }
            binding.bEmailLogin.isVisible = false
            binding.tvResetPassword.isVisible = false
            binding.tvOr.isVisible = false

            // Sends a screen event on every mode change, including the initial call from onCreate.
            AnalyticsCollector.sendSegmentScreenEvent("Signup")
        } else {
            binding.tvCreateAccount.setText(R.string.create_an_account)
            binding.bLogin.setText(R.string.login)
            binding.tvLogin.setText(R.string.log_in)
            binding.tvForgotPassword.setText(R.string.forgot_your_password)
            binding.layoutTextInputConfirmPassword.isVisible = false
            binding.labelConfirmPassword.isVisible = false
            binding.bLogin.setOnClickListener {
                PromptUtil.triggerRedFastPrompt(
                    this@LoginActivity,
                    if (calledFrom == "paywall") "paywall_login_account"
                    else "profile_login_account"
                )
                val email = binding.etEmail.text.toString().trim()
                val pw = binding.etPassword.text.toString()
                viewModel.authenticate(email, pw, calledFrom, binding.cbRememberMe.isChecked)
            }
            // The login-link button is shown only in login mode, and only when ProfileConfig
            // allows it.
            binding.bEmailLogin.isVisible = ProfileConfig.showRequestLoginLinkButton()
            binding.tvResetPassword.isVisible = true
            binding.tvOr.isVisible = true

            AnalyticsCollector.sendSegmentScreenEvent("Login")
        }
    }

    private fun showErrorDialog(msg: String) {
        DialogSimpleMessage.create(msg, supportFragmentManager)
    }

    override fun onResume() {
        super.onResume()

        // Runs after onCreate and on every return to this screen, for example from the
        // forgot-password web view. A user who is already logged in gets the success dialog unless
        // the screen came from "subscription".
        if (UserProfile.isLoggedIn && calledFrom != "subscription") {
            DialogSimpleMessage.Builder()
                .setMessage(getString(R.string.login_successful))
                .setYesListener { finish() }
                .show(supportFragmentManager)
            PromptUtil.actionTriggered(5, this)
        }
    }
}
