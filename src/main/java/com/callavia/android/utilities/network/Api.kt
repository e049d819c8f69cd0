package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.callavia.android.AppController
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.db.Prefs
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** GETs [path] under the API's base URL with [params] as query; throws the VolleyError on failure. */
suspend fun apiGet(path: String, params: Map<String, String> = emptyMap()): String =
    suspendCancellableCoroutine { cont ->
        val uri = Uri.parse(AdminConfig.baseUrl + path).buildUpon()
            .apply { params.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build()
        val request = VolleyGetRequest(uri, cont) { cont.resume(it ?: "") }
        AppController.requestQueue.add(request)
        cont.invokeOnCancellation { request.cancel() }
    }

/** POSTs [params] form-encoded to [path], with the user's token when logged in; throws the VolleyError on failure. */
suspend fun apiPost(path: String, params: Map<String, String>): String =
    suspendCancellableCoroutine { cont ->
        val request = object : StringRequest(
            Method.POST, AdminConfig.baseUrl + path,
            { cont.resume(it) },
            { cont.resumeWithException(it) }
        ) {
            override fun getParams(): Map<String, String> = params

            override fun getHeaders(): MutableMap<String, String> = getDefaultHeader().apply {
                Prefs.getAuthToken().takeIf { it.isNotEmpty() }?.let { put("Authorization", "Bearer $it") }
            }
        }
        // No retry, as a repeated POST could sign up or log in twice.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, 0f)
        AppController.requestQueue.add(request)
        cont.invokeOnCancellation { request.cancel() }
    }
