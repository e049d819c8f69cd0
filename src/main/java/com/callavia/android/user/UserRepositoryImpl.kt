/*
 * Maps each user operation to one call on the shared network helpers and returns the answer's text
 * unparsed. Sign-up, the logins and log-out are POSTs of a map of their fields. Verify alone is a
 * GET, and it reads the stored auth token from Prefs. Parsing the answer and storing the session
 * are left to the caller.
 */
package com.callavia.android.user

import com.android.volley.RequestQueue
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.network.apiGet
import com.callavia.android.utilities.network.apiPost

/** Requests go through [apiGet]/[apiPost], which use this same app-wide queue. */
class UserRepositoryImpl(private val requestQueue: RequestQueue) : UserRepository {

    /**
     * The name is sent as given; the view model passes an empty one.
     */
    override suspend fun signup(email: String, password: String, name: String): String =
        apiPost("users/signup", mapOf("email" to email, "password" to password, "name" to name))

    override suspend fun login(email: String, password: String): String =
        apiPost("users/login", mapOf("email" to email, "password" to password))

    override suspend fun sendLoginLink(email: String): String = apiPost("users/email-link", mapOf("email" to email))

    /**
     * The token is the one carried by an e-mail login link.
     */
    override suspend fun loginByCode(token: String): String = apiPost("users/code", mapOf("token" to token))

    /**
     * The cookie is the one obtained through the web login.
     */
    override suspend fun loginByCookie(cookie: String): String = apiPost("users/cookie", mapOf("cookie" to cookie))

    /** The token goes as a parameter too, since GETs carry the service's basic auth. */
    override suspend fun verify(): String = apiGet("users/verify", mapOf("token" to Prefs.getAuthToken()))

    /**
     * Log-out sends an empty field map.
     */
    override suspend fun logout(): String = apiPost("users/logout", emptyMap())
}
