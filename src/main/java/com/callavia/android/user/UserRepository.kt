package com.callavia.android.user

/** The server's user endpoints; each returns the answer's JSON text and throws the VolleyError on failure. */
interface UserRepository {
    suspend fun signup(email: String, password: String, name: String): String

    suspend fun login(email: String, password: String): String

    suspend fun sendLoginLink(email: String): String

    suspend fun loginByCode(token: String): String

    suspend fun loginByCookie(cookie: String): String

    suspend fun verify(): String

    suspend fun logout(): String
}
