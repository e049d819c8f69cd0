package com.callavia.android.mainactivity.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.callavia.android.R
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.db.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val HOLD_MILLIS = 3000L

/**
 * Runs while the app settings header is held, and is cancelled when the hold ends: a hold that
 * lasts [HOLD_MILLIS] opens the admin settings.
 */
internal suspend fun ProfileFragment.longClickTimerAction() {
    delay(HOLD_MILLIS)
    withContext(Dispatchers.Main) { showAdminSettings(requireContext()) }
}

/**
 * The server settings that AdminConfig reads (an empty value keeps the built-in one). Saving
 * restarts the app, so the configuration is loaded from the server they name.
 */
private fun showAdminSettings(context: Context) {
    val fields = listOf(
        Triple(R.string.admin_profile, Prefs.getAdminProfile(), Prefs::setAdminProfile),
        Triple(R.string.admin_base_url, Prefs.getAdminBaseUrl(), Prefs::setAdminBaseUrl),
        Triple(R.string.admin_service_key, Prefs.getAdminServiceKey(), Prefs::setAdminServiceKey),
        Triple(R.string.admin_secret, Prefs.getAdminSecret(), Prefs::setAdminSecret)
    )
    val form = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 16, 48, 0)
    }
    val inputs = fields.map { (label, value, _) ->
        form.addView(TextView(context).apply { setText(label) })
        EditText(context).apply {
            setText(value)
            isSingleLine = true
            form.addView(this)
        }
    }
    AlertDialog.Builder(context)
        .setTitle(R.string.admin_settings)
        .setView(form)
        .setPositiveButton(R.string.save) { _, _ ->
            fields.forEachIndexed { i, (_, _, save) -> save(inputs[i].text.toString().trim()) }
            context.startActivity(
                Intent(context, AppSetupActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
