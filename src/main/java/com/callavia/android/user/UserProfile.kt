package com.callavia.android.user

import com.callavia.android.db.Prefs
import com.callavia.android.utilities.network.getBoolean
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.google.gson.JsonObject

/**
 * The signed-in user, read from the stored session: the token and its expiry, and the user data
 * the server last sent (its user object, or an answer holding it under "user").
 */
object UserProfile {
    private val data: JsonObject get() = getJsonFromString(Prefs.getUserData())
    private val user: JsonObject get() = data.let { if (it.has("user")) getJsonObject(it, "user") else it }

    val isLoggedIn: Boolean
        get() = Prefs.getAuthToken().isNotEmpty() && Prefs.getAuthTokenExpiryDate() > System.currentTimeMillis()

    /** True only when the server said so for the signed-in user. */
    val isSubscriber: Boolean
        get() = isLoggedIn && (getBoolean(data, "subscriber") || getBoolean(user, "subscriber"))

    val isAdsFreeExperience: Boolean get() = isSubscriber

    /** The user's e-mail address. */
    val userName: String get() = getString(user, "email")

    val userPPID: String get() = Prefs.getPPID()

    fun getUserId(): String? = getString(user, "id").ifEmpty { null }

    fun getSubscription(): String = Prefs.getSubscription()

    fun hasIAPSubscription(): Boolean = Prefs.getSubscription().isNotEmpty()
}
