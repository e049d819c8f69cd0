package com.callavia.android.utilities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.callavia.android.AppController
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.model.Prompt
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.network.parseCustomization
import com.callavia.android.utilities.network.parsePrompts
import com.redfast.promotion.PromotionManager
import java.util.concurrent.TimeUnit

/**
 * RedFast prompt triggers, and the review and upgrade prompts of the profile config. Those show
 * once the user has taken the prompt's number of actions in this session, the days since the
 * first action and since a "later" have passed, and the user has not answered it for good. A
 * review prompt also waits until an article or e-edition has been read; an upgrade prompt shows
 * only while the app is older than the configured minimum version.
 */
object PromptUtil {
    private var actionCount = 0
    private var articleRead = false
    var eEditionRead = false

    fun triggerRedFastPrompt(context: Context, key: String) {
        if (!CustomizationConfig.enableRedFast()) return
        try {
            PromotionManager.customTrack(key)
        } catch (e: Exception) {
            Log.w("RedFast", "$key: ${e.message}")
        }
    }

    fun setArticleRead(read: Boolean) {
        articleRead = read
    }

    /**
     * Counts one action (the code says which: 4 opened a notification, 5 logged in, 6 bought a
     * subscription) and shows the first prompt that is due.
     */
    fun actionTriggered(action: Int, context: Context) {
        actionCount++
        Log.d("Prompts", "action $action, $actionCount this session")
        parsePrompts(Prefs.getProfileConfig()).firstOrNull { isDue(it) }?.let { showPrompt(context, it, true) }
    }

    fun showUpgradeRequiredDialog(context: Context, prompt: Prompt) = showPrompt(context, prompt, false)

    /** True when the app's version is below the minimum version the profile config sets. */
    fun isUpgradeRequired(): Boolean {
        val minimum = parseCustomization(Prefs.getProfileConfig()).androidMinVersionCode.toLongOrNull() ?: 0
        val context = AppController.appContext
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info) < minimum
    }

    private fun isDue(prompt: Prompt): Boolean {
        if (Prefs.getPromptInstallDate(prompt.id) == 0L) Prefs.setPromptInstallDate(prompt.id)
        return !Prefs.isPromptShown(prompt.id) &&
            (prompt.type != Prompt.Type.REVIEW || articleRead || eEditionRead) &&
            (prompt.type != Prompt.Type.UPGRADE || isUpgradeRequired()) &&
            actionCount >= prompt.actionsOccurs &&
            daysSince(Prefs.getPromptInstallDate(prompt.id)) >= prompt.daysAfterInstall &&
            daysSince(Prefs.getPromptDismissDate(prompt.id)) >= prompt.daysAfterLater
    }

    private fun daysSince(time: Long) = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time)

    /**
     * Yes opens the app's store page. A prompt that may be put off offers "later", and "never"
     * when the config allows it.
     */
    private fun showPrompt(context: Context, prompt: Prompt, optional: Boolean) {
        val builder = AlertDialog.Builder(context)
            .setTitle(prompt.title)
            .setMessage(prompt.description)
            .setCancelable(optional)
            .setPositiveButton(if (prompt.type == Prompt.Type.REVIEW) R.string.rate_app else R.string.update_app) { _, _ ->
                Prefs.setPromptShown(prompt.id)
                val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                try {
                    context.startActivity(store)
                } catch (e: Exception) {
                    context.showToast(context.getString(R.string.cant_open_playstore))
                }
            }
        if (optional) {
            builder.setNegativeButton(R.string.later) { _, _ -> Prefs.setPromptDismissDate(prompt.id) }
            if (prompt.hasNeverButton) builder.setNeutralButton(R.string.never) { _, _ -> Prefs.setPromptShown(prompt.id) }
        }
        builder.show()
    }
}
