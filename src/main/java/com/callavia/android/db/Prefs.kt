/*
 * Keeps the app's persisted settings in the default SharedPreferences, each behind a private key
 * constant and a getter/setter pair that supplies a fallback when nothing is stored. init must run
 * first, since every method reads the lateinit prefs field. Most values are stored as they are.
 * The two lists are flattened into delimited strings, followed authors and shown prompts are
 * copied, changed and written back as string sets, and a few counters and timestamps are derived
 * on the way in or out. Only the user password is encrypted, with AES-GCM under a key that is
 * created on first use inside the Android Keystore, and it is stored as Base64 text.
 */
package com.callavia.android.db

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.TypedValue
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.callavia.android.appsetup.config.CustomizationConfig
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Holds preference values
 */
object Prefs {
    private const val ZIPCODE = "zipcode"
    private const val PPID = "ppid"
    private const val USER_DATA = "user_data"
    private const val FIREBASE_TOKEN = "firebase_token"
    private const val AUTH_ASSERTION_URL = "auth_assertion_url"
    private const val TOPICS = "topics"
    private const val SLIDER_FAVORITES = "slider_favorites"
    /**
     * Prefix only: the topic name is appended to it, giving one key per topic.
     */
    private const val UNSUBSCRIBE_TOPIC = "topic_unsubscribe_"
    private const val FONTSIZE = "fontsize"
    private const val CUSTOMENABLE = "customenable"
    private const val ONBOARDING_SHOWN = "onboarding_shown"
    private const val SUBSCRIPTION = "subscription"
    private const val TOP_ITEMS = "top_items"
    private const val TOP_LAST_UPDATE = "top_last_update"
    private const val MAIN_CONFIG = "main_config"
    private const val PROFILE_CONFIG = "profile_config"
    private const val AUTH_TOKEN = "auth_token"
    private const val AUTH_TOKEN_EXPIRATION = "auth_token_expiration"
    private const val FOR_YOU = "for_you"
    private const val FIT_TO_HEIGHT = "fit_to_height"
    private const val AUTHORS_FOLLOWED = "authors_followed"
    /**
     * Prefix, like PROMPT_DISMISS_DATE below: the prompt id is appended, giving one timestamp key
     * per prompt.
     */
    private const val PROMPT_INSTALL_DATE = "prompt_install_date_"
    private const val PROMPT_DISMISS_DATE = "prompt_dismiss_date_"
    private const val PROMPTS_SHOWN = "prompts_shown"
    private const val SELECTED_APPMAN_VERSION = "selected_appman_version"
    private const val OSANO_SHOWN = "osana_shown"
    private const val LEE_FALCON_MEMBERSHIP = "lee_falcon_membership"
    private const val PURCHASE_VALIDATED = "purchase_validated"
    private const val USER_PASSWORD = "user_password"
    private const val PASSWORD_KEY = "user_password_key"
    /**
     * Must agree with the GCM block mode and no-padding setting given to the key in passwordKey.
     */
    private const val PASSWORD_CIPHER = "AES/GCM/NoPadding"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val IS_E_EDITION = "is_e_edition"
    private const val NOTIFICATION_PERMISSION_COUNT = "notification_permission_count"
    private const val NOTIFICATION_PERMISSION_LAUNCH_COUNT = "notification_permission_launch_count"
    private const val EDITION_INSTRUCTIONS_SHOWN = "edition_instructions_shown"
    private const val ADMIN_PROFILE = "admin_profile"
    private const val ADMIN_BASE_URL = "admin_base_url"
    private const val ADMIN_SERVICE_KEY = "admin_service_key"
    private const val ADMIN_SECRET = "admin_secret"

    /**
     * Set by init; a call to any accessor before that throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Must run before any other member; a second call rebinds to the default preferences of the
     * given context.
     */
    fun init(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * PPID is a random identifier. It is generated when first needed & saved here.
     */
    fun getPPID(): String {
        var ppid = prefs.getString(PPID, "") ?: ""
        // Initialise PPID on first use
        if (ppid.isEmpty()) {
            ppid = UUID.randomUUID().toString()
            // The edit block applies asynchronously, but the in-memory value changes at once, so
            // the next call returns this same UUID.
            prefs.edit {
                putString(PPID, ppid)
            }
        }
        return ppid
    }

    fun setOnboardingShown() {
        prefs.edit {
            putBoolean(ONBOARDING_SHOWN, true)
        }
    }

    fun isOnboardingShown(): Boolean {
        return prefs.getBoolean(ONBOARDING_SHOWN, false)
    }

    fun getZipcode(): String {
        return prefs.getString(ZIPCODE, "") ?: ""
    }

    fun setZipcode(zipcode: String) {
        prefs.edit {
            putString(ZIPCODE, zipcode)
        }
    }

    fun getFirebaseToken(): String {
        return prefs.getString(FIREBASE_TOKEN, "") ?: ""
    }

    fun setFirebaseToken(token: String) {
        prefs.edit {
            putString(FIREBASE_TOKEN, token)
        }
    }

    fun isFirebaseTokenRegistered(): Boolean {
        // True as soon as any non-empty token has been saved with setFirebaseToken.
        return getFirebaseToken().isNotEmpty()
    }

    fun setEEdition(eEdition: Boolean) {
        prefs.edit {
            putBoolean(IS_E_EDITION, eEdition)
        }
    }

    fun isEEdition(): Boolean {
        return prefs.getBoolean(IS_E_EDITION, false)
    }

    /** The password is stored encrypted, under a key that never leaves the Android Keystore. */
    fun saveUserPassword(password: String) {
        // Below API 29 the call returns without writing, so any value stored earlier stays in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            prefs.edit {
                // An empty password clears the entry to "" instead of being encrypted, and
                // getUserPassword reads that back as no password.
                putString(USER_PASSWORD, if (password.isEmpty()) "" else sealPassword(password))
            }
        }
    }

    /** "" when none is stored, or when what is stored can no longer be decrypted. */
    fun getUserPassword(): String {
        val sealed = prefs.getString(USER_PASSWORD, "") ?: ""
        // Any failure in openPassword, such as a deleted Keystore key, bad Base64 or a GCM tag
        // mismatch, is turned into "".
        return if (sealed.isEmpty()) "" else runCatching { openPassword(sealed) }.getOrDefault("")
    }

    /** The IV, then the AES-GCM cipher text, in Base64. */
    private fun sealPassword(password: String): String {
        val cipher = Cipher.getInstance(PASSWORD_CIPHER)
        // No IV is passed, so the Keystore picks a fresh random one on each call, which is then
        // read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey())
        // Layout is the 12 IV bytes, then the cipher text with the 16-byte tag appended; a 5-byte
        // password gives 12 + 5 + 16 = 33 bytes before Base64.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
    }

    private fun openPassword(sealed: String): String {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(PASSWORD_CIPHER)
        // Takes the first 12 bytes as the IV and expects a 128-bit tag, matching what sealPassword
        // writes; the same Keystore key must still exist.
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(), GCMParameterSpec(128, bytes, 0, 12))
        // Kotlin's toByteArray and String(bytes) both use UTF-8, so the text comes back as it went
        // in.
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    private fun passwordKey(): SecretKey {
        // load(null) must be called before the Android Keystore can be queried.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Returns the key stored under PASSWORD_KEY, or generates it on first use; the key
        // material itself stays inside the Keystore.
        return keyStore.getKey(PASSWORD_KEY, null) as SecretKey?
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
                // Restricts the key to GCM with no padding, for both encryption and decryption,
                // matching PASSWORD_CIPHER.
                init(
                    KeyGenParameterSpec.Builder(PASSWORD_KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                generateKey()
            }
    }

    /**
     * Store the user data string as given
     */
    fun saveUserData(data: String) {
        prefs.edit {
            putString(USER_DATA, data)
        }
    }

    /**
     * Returns the stored user data string, "//" when none is saved
     */
    fun getUserData(): String {
        return prefs.getString(USER_DATA, "//") ?: "//"
    }

    fun getAuthAssertionUrl(): String {
        return prefs.getString(AUTH_ASSERTION_URL, "") ?: ""
    }

    fun setAuthAssertionUrl(url: String) {
        prefs.edit {
            putString(AUTH_ASSERTION_URL, url)
        }
    }

    /**
     * Joins with "//" and strips the trailing separator, so ["news", "sports"] becomes
     * "news//sports" and an empty list becomes "".
     */
    fun saveFavoriteTopics(topics: List<String>) {
        val allTopics = StringBuilder()
        topics.forEach {
            allTopics.append("$it//")
        }
        if (allTopics.endsWith("//")) {
            allTopics.delete(allTopics.length - 2, allTopics.length)
        }
        prefs.edit {
            putString(TOPICS, allTopics.toString())
        }
    }

    fun getFavoriteTopics(): List<String> {
        val topics = prefs.getString(TOPICS, "") ?: ""
        // Splits on "//" and drops trailing empty pieces. Topic names must not contain "//", or
        // they come back split apart.
        return if (topics.isEmpty()) listOf() else topics.split(Regex("//")).dropLastWhile { it.isEmpty() }
    }

    fun isSectionTopicFavorite(topic: String): Boolean {
        return getFavoriteTopics().contains(topic)
    }

    fun shouldShowFavoritesSlider(): Boolean {
        // Until the user stores a choice, every read falls back to the current CustomizationConfig
        // value.
        return prefs.getBoolean(SLIDER_FAVORITES, CustomizationConfig.showSectionSlider())
    }

    fun setShowFavoritesSlider(show: Boolean) {
        prefs.edit {
            putBoolean(SLIDER_FAVORITES, show)
        }
    }

    fun saveUnsubscribeTopicTime(topic: String, unsubscribeTime: Long) {
        prefs.edit {
            putLong(UNSUBSCRIBE_TOPIC + topic, unsubscribeTime)
        }
    }

    fun getUnsubscribeTopicTime(topic: String): Long {
        // 0 when no unsubscribe time has been recorded for this topic.
        return prefs.getLong(UNSUBSCRIBE_TOPIC + topic, 0)
    }

    fun getFontSetting(): Int {
        return prefs.getInt(FONTSIZE, 0)
    }

    fun setFontSetting(fontSetting: Int) {
        prefs.edit {
            putInt(FONTSIZE, fontSetting)
        }
    }

    fun increaseFontSetting() {
        var setting = getFontSetting()
        // Cycles through 0 to 6: 6 wraps back to 0, and any other value steps up by one.
        if (setting == 6) {
            setting = 0
        } else {
            setting += 1
        }
        setFontSetting(setting)
    }

    fun getFontValue(): Int {
        // Four units per step from a base of 15: setting 0 gives 15, setting 3 gives 27, setting 6
        // gives 39.
        return (getFontSetting() * 4) + 15
    }

    fun getFontValue(original: Int): Int {
        // The same step is added to the caller's base instead, so original 12 at setting 2 gives
        // 20.
        return (getFontSetting() * 4) + original
    }

    fun isDynamicFontEnabled(): Boolean {
        return prefs.getBoolean(CUSTOMENABLE, false)
    }

    fun setDynamicFontEnabled(enabled: Boolean) {
        prefs.edit {
            putBoolean(CUSTOMENABLE, enabled)
        }
    }

    fun getTypedValue(): Int {
        // SP follows the system font scale and DIP does not, so the dynamic-font flag decides
        // whether text sizes track that scale.
        return if (isDynamicFontEnabled()) {
            TypedValue.COMPLEX_UNIT_SP
        } else {
            TypedValue.COMPLEX_UNIT_DIP
        }
    }

    fun getSubscription(): String {
        return prefs.getString(SUBSCRIPTION, "") ?: ""
    }

    fun setSubscription(productId: String) {
        prefs.edit {
            putString(SUBSCRIPTION, productId)
        }
    }

    fun getForYouSections(): List<String> {
        val sections = prefs.getString(FOR_YOU, "") ?: ""
        // Splits on commas and drops trailing empty pieces, so section ids must not contain
        // commas.
        return if (sections.isEmpty()) listOf() else sections.split(Regex(",")).dropLastWhile { it.isEmpty() }
    }

    fun setForYouSections(forYouIds: List<String>) {
        // Joined with commas and the trailing one removed, so ["1", "7"] becomes "1,7" and an
        // empty list becomes "".
        val allForYou = StringBuilder()
        forYouIds.forEach {
            allForYou.append("$it,")
        }
        if (allForYou.endsWith(",")) {
            allForYou.delete(allForYou.length - 1, allForYou.length)
        }

        prefs.edit {
            putString(FOR_YOU, allForYou.toString())
        }
    }

    fun isForYouTopicSelected(topic: String): Boolean {
        return getForYouSections().contains(topic)
    }

    fun setDailyTopLastUpdate(lastUpdateTime: Long) {
        prefs.edit {
            putLong(TOP_LAST_UPDATE, lastUpdateTime)
        }
    }

    fun shouldUpdateDailyTopItems(): Boolean {
        // 86,400,000 ms fits in an Int and is widened to Long when it is added below.
        val dayMillis = 24 * 60 * 60 * 1000
        val currentTimestamp = System.currentTimeMillis()
        // The 1000 default makes this true when no update time was ever saved, and it is also true
        // once more than a day has passed since setDailyTopLastUpdate.
        return currentTimestamp > prefs.getLong(TOP_LAST_UPDATE, 1000) + dayMillis
    }

    fun getDailyTopItems(): Set<String> {
        return prefs.getStringSet(TOP_ITEMS, setOf()) ?: setOf()
    }

    fun setDailyTopItems(topItems: Set<String>) {
        prefs.edit {
            putStringSet(TOP_ITEMS, topItems)
        }
    }

    fun getMainConfig(): String {
        return prefs.getString(MAIN_CONFIG, "{}") ?: "{}"
    }

    fun setMainConfig(mainConfig: String) {
        prefs.edit {
            putString(MAIN_CONFIG, mainConfig)
        }
    }

    fun getProfileConfig(): String {
        return prefs.getString(PROFILE_CONFIG, "{}") ?: "{}"
    }

    fun setProfileConfig(profileConfig: String) {
        prefs.edit {
            putString(PROFILE_CONFIG, profileConfig)
        }
    }

    /**
     * expiryTimestamp is taken in seconds and stored in milliseconds, so 3600 is saved as
     * 3,600,000.
     */
    fun setAuthToken(token: String, expiryTimestamp: Long) {
        prefs.edit {
            putString(AUTH_TOKEN, token)
        }

        prefs.edit {
            // Convert to milliseconds
            putLong(AUTH_TOKEN_EXPIRATION, expiryTimestamp * 1000)
        }
    }

    fun getAuthToken(): String {
        return prefs.getString(AUTH_TOKEN, "") ?: ""
    }

    fun getAuthTokenExpiryDate(): Long {
        // Milliseconds, directly comparable with System.currentTimeMillis(); 0 when no token has
        // been saved.
        return prefs.getLong(AUTH_TOKEN_EXPIRATION, 0)
    }

    fun setFitToHeight(isEnabled: Boolean) {
        prefs.edit {
            putBoolean(FIT_TO_HEIGHT, isEnabled)
        }
    }

    fun isFitToHeight(): Boolean {
        return prefs.getBoolean(FIT_TO_HEIGHT, false)
    }

    fun followAuthor(authorId: String) {
        // The set returned by getStringSet must not be modified, so it is copied before adding. An
        // id that is already followed leaves the set unchanged.
        val allFollowed = prefs.getStringSet(AUTHORS_FOLLOWED, setOf())?.toMutableSet()
        allFollowed?.add(authorId)
        prefs.edit {
            putStringSet(AUTHORS_FOLLOWED, allFollowed)
        }
    }

    fun unfollowAuthor(authorId: String) {
        val allFollowed = prefs.getStringSet(AUTHORS_FOLLOWED, setOf())?.toMutableSet()
        // Removing an id that is not followed writes the same set back.
        allFollowed?.remove(authorId)
        prefs.edit {
            putStringSet(AUTHORS_FOLLOWED, allFollowed)
        }
    }

    fun getFollowedAuthors(): Set<String> {
        return prefs.getStringSet(AUTHORS_FOLLOWED, setOf()) ?: setOf()
    }

    fun isAuthorFollowed(authorId: String): Boolean {
        return getFollowedAuthors().contains(authorId)
    }

    fun getPromptInstallDate(promptId: String): Long {
        return prefs.getLong(PROMPT_INSTALL_DATE + promptId, 0)
    }

    fun setPromptInstallDate(promptId: String) {
        prefs.edit {
            // Stores the current time in milliseconds; each call overwrites the previous value for
            // this prompt.
            putLong(PROMPT_INSTALL_DATE + promptId, System.currentTimeMillis())
        }
    }

    fun getPromptDismissDate(promptId: String): Long {
        return prefs.getLong(PROMPT_DISMISS_DATE + promptId, 0)
    }

    fun setPromptDismissDate(promptId: String) {
        prefs.edit {
            putLong(PROMPT_DISMISS_DATE + promptId, System.currentTimeMillis())
        }
    }

    fun setPromptShown(promptId: String) {
        // Same copy-then-write pattern as followAuthor: the stored set is never changed in place.
        val allPrompts = prefs.getStringSet(PROMPTS_SHOWN, HashSet())?.toMutableSet()
        allPrompts?.add(promptId)
        prefs.edit {
            putStringSet(PROMPTS_SHOWN, allPrompts)
        }
    }

    fun isPromptShown(promptId: String?): Boolean {
        // False when the id is absent or null, or when nothing has been recorded yet.
        return prefs.getStringSet(PROMPTS_SHOWN, setOf())?.contains(promptId) ?: false
    }

    fun getSelectedAppManVersion(): Int {
        return prefs.getInt(SELECTED_APPMAN_VERSION, 0)
    }

    fun setSelectedAppManVersion(version: Int) {
        prefs.edit {
            putInt(SELECTED_APPMAN_VERSION, version)
        }
    }

    fun setOsanoShown() {
        prefs.edit {
            putBoolean(OSANO_SHOWN, true)
        }
    }

    fun isOsanoShown(): Boolean {
        return prefs.getBoolean(OSANO_SHOWN, false)
    }

    fun setLeeFalconMembership(isMember: Boolean) {
        prefs.edit {
            putBoolean(LEE_FALCON_MEMBERSHIP, isMember)
        }
    }

    fun hasLeeFalconMembership(): Boolean {
        return prefs.getBoolean(LEE_FALCON_MEMBERSHIP, false)
    }

    fun setPurchaseValidated(validated: Boolean) {
        prefs.edit {
            putBoolean(PURCHASE_VALIDATED, validated)
        }
    }

    fun isPurchaseValidated(): Boolean {
        // Defaults to true, so a purchase counts as validated until false is explicitly stored.
        return prefs.getBoolean(PURCHASE_VALIDATED, true)
    }

    fun setNotificationPermissionShown() {
        // Counts each showing and has no upper bound; nothing here resets it.
        val permissionCount = prefs.getInt(NOTIFICATION_PERMISSION_COUNT, 0) + 1
        prefs.edit {
            putInt(NOTIFICATION_PERMISSION_COUNT, permissionCount)
        }
    }

    fun isNotificationPermissionDenied(): Boolean {
        // True only from the second recorded showing on: a count of 1 gives false, a count of 2
        // gives true.
        return prefs.getInt(NOTIFICATION_PERMISSION_COUNT, 0) > 1
    }

    fun setEditionInstructionsShown() {
        prefs.edit {
            putBoolean(EDITION_INSTRUCTIONS_SHOWN, true)
        }
    }

    fun isEditionInstructionsShown(): Boolean {
        return prefs.getBoolean(EDITION_INSTRUCTIONS_SHOWN, false)
    }

    fun setAdminProfile(profile: String) {
        prefs.edit {
            putString(ADMIN_PROFILE, profile)
        }
    }

    fun getAdminProfile(): String {
        return prefs.getString(ADMIN_PROFILE, "") ?: ""
    }

    fun setAdminBaseUrl(url: String) {
        prefs.edit {
            putString(ADMIN_BASE_URL, url)
        }
    }

    fun getAdminBaseUrl(): String {
        return prefs.getString(ADMIN_BASE_URL, "") ?: ""
    }

    fun setAdminServiceKey(key: String) {
        prefs.edit {
            putString(ADMIN_SERVICE_KEY, key)
        }
    }

    fun getAdminServiceKey(): String {
        return prefs.getString(ADMIN_SERVICE_KEY, "") ?: ""
    }

    fun setAdminSecret(secret: String) {
        prefs.edit {
            putString(ADMIN_SECRET, secret)
        }
    }

    fun getAdminSecret(): String {
        return prefs.getString(ADMIN_SECRET, "") ?: ""
    }

    fun increaseNotificationPermissionNagCount() {
        // Read-then-write increment with no cap; only resetNotificationPermissionNagCount puts it
        // back to 0.
        val permissionCount = getNotificationPermissionNagCount() + 1
        prefs.edit {
            putInt(NOTIFICATION_PERMISSION_LAUNCH_COUNT, permissionCount)
        }
    }

    fun resetNotificationPermissionNagCount() {
        prefs.edit {
            putInt(NOTIFICATION_PERMISSION_LAUNCH_COUNT, 0)
        }
    }

    fun getNotificationPermissionNagCount(): Int {
        return prefs.getInt(NOTIFICATION_PERMISSION_LAUNCH_COUNT, 0)
    }
}
