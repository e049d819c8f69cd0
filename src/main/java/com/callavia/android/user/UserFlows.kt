package com.callavia.android.user

import android.content.Context
import android.content.Intent
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.db.Prefs
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.user.ui.SubscribeActivity
import com.callavia.android.user.ui.WebLoginActivity
import com.callavia.android.utilities.network.parseCustomization

/** Opens the login screen, or the web login when the config enables it, telling it who called. */
fun Context.launchLoginFlow(source: String, ruleJson: String = "") {
    val screen = if (parseCustomization(Prefs.getProfileConfig()).useWebKitLogin) WebLoginActivity::class.java
    else LoginActivity::class.java
    startActivity(Intent(this, screen).putExtra("called_from", source).putExtra("rule_json", ruleJson))
}

/** A logged-out user first creates an account and then goes on to the offers; others go there at once. */
fun Context.launchSubscribeFlow(source: String, ruleJson: String = "") {
    if (UserProfile.isLoggedIn || CustomizationConfig.isLoginDisabled) continueSubscribeFlow(ruleJson)
    else launchLoginFlow("subscription_new_account", ruleJson)
}

/** Opens the offers and their checkout. */
fun Context.continueSubscribeFlow(ruleJson: String) {
    startActivity(Intent(this, SubscribeActivity::class.java).putExtra("rule_json", ruleJson))
}
