package com.callavia.android.appsetup.config

import com.callavia.android.AppController
import com.callavia.android.R
import com.callavia.android.db.Prefs

/**
 * Server settings: the admin values saved in Prefs, else the app's string resources.
 */
object AdminConfig {
    /** Always ends with "/", so paths can be appended. */
    val baseUrl: String
        get() = Prefs.getAdminBaseUrl().ifEmpty { resource(R.string.base_url) }
            .let { if (it.endsWith("/")) it else "$it/" }

    val serviceKey: String
        get() = Prefs.getAdminServiceKey().ifEmpty { resource(R.string.service_key) }

    val secret: String
        get() = Prefs.getAdminSecret().ifEmpty { resource(R.string.service_secret) }

    fun getProfileId(): String = Prefs.getAdminProfile().ifEmpty { resource(R.string.profile_id) }

    private fun resource(id: Int): String = AppController.appContext.getString(id)
}
