package com.callavia.android

import android.app.Application
import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.ContextUtil
import java.util.UUID

open class AppController : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        Prefs.init(this)
        DbUtil.init(this)
        requestQueue = Volley.newRequestQueue(this)
        contextUtil = ContextUtil(this)
    }

    companion object {
        lateinit var appContext: Context
        /** The one Volley queue every request of the app goes through. */
        lateinit var requestQueue: RequestQueue
        lateinit var contextUtil: ContextUtil
        /** Unknown until an advertising id service reports one; the ad macros then read "". */
        var advertisingId: String? = null
        var publicIp: String? = null
        private val session = UUID.randomUUID().toString()

        /** One id per app process, shared by the video ad and analytics requests. */
        fun getSessionId(): String = session
    }
}
