package com.callavia.bloxsdk

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.network.apiGet
import com.callavia.android.utilities.network.getBoolean
import com.callavia.android.utilities.network.getInt
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.getStringArray
import com.google.gson.JsonObject

/**
 * The paywall: access rules from the server's `access/rules`, a meter of the articles (by id) and
 * editions (by date) each rule has let through on this device, and the user's subscription.
 * A rule applies to an item when its type matches and it names one of the item's sections, or no
 * section at all; the first such rule decides. A subscriber always passes; an item no rule covers
 * passes; otherwise the item passes while the rule's meter has room, and is refused after that.
 */
object AccessControl {
    private const val TAG = "AccessControl"
    private const val PREFS = "access_control"

    class Rule(
        val id: String,
        val type: String,
        val sections: List<String>,
        val meter: Int,
        val nag: Boolean,
        val message: String,
        val json: String
    )

    /** [message] is the paywall text when refused and the meter text when let through. */
    data class Result(
        val access: Boolean,
        val message: String? = null,
        val nag: Boolean = false,
        val ruleJson: String = ""
    )

    /** Null until the rules have been loaded. */
    @Volatile
    var rules: List<Rule>? = null
        private set

    /** Loads the rules from the server; false (rules left as they were) when that fails. */
    suspend fun loadRules(): Boolean {
        return try {
            rules = parseRules(apiGet("access/rules"))
            Log.d(TAG, "rules: ${rules?.size}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "rules: ${e.message}")
            false
        }
    }

    fun parseRules(json: String): List<Rule> =
        getJsonArray(getJsonFromString(json), "rules").filterIsInstance<JsonObject>().map { rule ->
            Rule(
                id = getString(rule, "id"),
                type = getString(rule, "type"),
                sections = getStringArray(rule, "sections"),
                meter = getInt(rule, "meter"),
                nag = getBoolean(rule, "nag"),
                message = getString(rule, "message"),
                json = rule.toString()
            )
        }

    /**
     * Decides access to the item [key] (an article id, an edition date) of [type] ("article" or
     * "edition") in [sections]. An item let through is counted on its rule's meter once; the meter
     * message is given only when [showMeter].
     */
    fun check(context: Context, type: String, key: String, sections: List<String>, showMeter: Boolean = true): Result {
        if (UserProfile.isSubscriber) return Result(true)
        val loaded = rules
            ?: return Result(false, context.getString(R.string.rules_not_loaded))
        val rule = loaded.firstOrNull { rule ->
            rule.type == type && (rule.sections.isEmpty() || rule.sections.any { it in sections })
        } ?: return Result(true)

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val counted = prefs.getStringSet(rule.id, emptySet()) ?: emptySet()
        if (key !in counted) {
            if (counted.size >= rule.meter) {
                return Result(false, rule.message, rule.nag, rule.json)
            }
            prefs.edit { putStringSet(rule.id, counted + key) }
        }
        val left = rule.meter - counted.size - (if (key in counted) 0 else 1)
        val message = if (showMeter) {
            context.getString(com.callavia.android.R.string.meter_message, left, rule.meter)
        } else null
        return Result(true, message, rule.nag, rule.json)
    }
}
