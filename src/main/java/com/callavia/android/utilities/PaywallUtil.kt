package com.callavia.android.utilities

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.callavia.android.AppController
import com.callavia.android.articledetail.model.Article
import com.callavia.android.databinding.IncludeRestrictedContentBinding
import com.callavia.android.eedition.model.PageModel
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.bloxsdk.AccessControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Loads the access rules in the background at the app's start. */
fun Context.initAccessControl() {
    CoroutineScope(Dispatchers.Main).launch { AccessControl.loadRules() }
}

/** Access to this article by its sections (refused while the rules are not loaded). */
fun Article.verifyArticle(): AccessControl.Result =
    AccessControl.check(AppController.appContext, "article", id, sections)

/** Access to a page of the edition of [date]; the meter message only when the edition opens. */
fun verifyEdition(date: String, page: PageModel, editionOpen: Boolean): AccessControl.Result? {
    if (AccessControl.rules == null) AppController.appContext.initAccessControl()
    return AccessControl.check(AppController.appContext, "edition", date, page.sections, editionOpen)
}

/** A refusal that only asks to upgrade and can be closed. */
fun isNagPaywall(result: AccessControl.Result): Boolean = !result.access && result.nag

/** The paywall: subscribe and log in, and no way to close it. */
fun showPaywall(restricted: IncludeRestrictedContentBinding, result: AccessControl.Result, id: String) {
    restricted.show(result, closable = false, login = true)
    AnalyticsCollector.sendFirebaseEvent("paywall_shown", Bundle().apply { putString("asset_id", id) })
}

fun showUpgradeMessage(restricted: IncludeRestrictedContentBinding, result: AccessControl.Result, id: String) {
    restricted.show(result, closable = true, login = true)
    AnalyticsCollector.sendFirebaseEvent("upgrade_message_shown", Bundle().apply { putString("asset_id", id) })
}

fun showMeterMessage(restricted: IncludeRestrictedContentBinding, result: AccessControl.Result) {
    restricted.show(result, closable = true, login = false)
}

private fun IncludeRestrictedContentBinding.show(result: AccessControl.Result, closable: Boolean, login: Boolean) {
    root.visibility = View.VISIBLE
    tvRestrictedMessage.text = result.message ?: ""
    ivClose.isVisible = closable
    ivClose.setOnClickListener { root.visibility = View.GONE }
    bLogin.isVisible = login
    bLogin.setOnClickListener { it.context.launchLoginFlow("paywall", result.ruleJson) }
    bSubscribe.setOnClickListener { it.context.launchSubscribeFlow("paywall", result.ruleJson) }
}
