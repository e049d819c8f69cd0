/*
 * A Volley GET string request. Errors resume the given coroutine continuation with the VolleyError
 * as a failure, while success is handled by the caller's listener. Each header request builds a
 * fresh map with a fixed user agent, Basic authorization and the API version, and it also sets the
 * retry policy.
 */
package com.callavia.android.utilities.network

import android.net.Uri

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.callavia.android.appsetup.config.AdminConfig

import java.util.HashMap

import kotlin.coroutines.Continuation

import okhttp3.Credentials

class VolleyGetRequest<T> (
    uri: Uri,
    cont: Continuation<T>,
    listener: Response.Listener<String?>,
) : StringRequest(
    Method.GET, uri.toString(), listener,
    { error: VolleyError? ->
        cont.resumeWith(Result.failure<T>(error!!))
    }
) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val userAgentString = String.format("BLOXNX/%s (%s); Android)", "219.0", "hr.apps.n207032405")
        headers["User-Agent"] = userAgentString
        // Credentials.basic builds "Basic " followed by the Base64 of "serviceKey:secret".
        headers["Authorization"] = Credentials.basic(AdminConfig.serviceKey, AdminConfig.secret)
        headers["X-Callavia-Now-API-Version"] = "3.0"
        // The settings are a 20000 ms timeout, no retries and a zero backoff multiplier, so one
        // timeout goes straight to the error listener.
        retryPolicy = DefaultRetryPolicy(20000, 0, 0f)
        return headers
    }

}
