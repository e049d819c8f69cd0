package com.callavia.android.user

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.volley.VolleyError
import com.callavia.android.R
import com.callavia.android.db.Prefs
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.ContextUtil
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.getLong
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.isValidEmail
import com.callavia.android.utilities.network.parseOffers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.resume

/**
 * The user's session (log in, sign up, e-mail link, web-login cookie, verify, log out) and the
 * subscriptions sold through Play Billing. Only the server's answer makes a user a subscriber;
 * without a Play Store billing answers unavailable and nothing is bought.
 */
class UserViewModel(
    private val userRepository: UserRepository,
    private val contextUtil: ContextUtil
) : ViewModel() {
    private var running = 0
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    private val _showError = MutableLiveData<String?>()
    val showError: LiveData<String?> = _showError
    private val _userLoggedIn = MutableLiveData(false)
    val userLoggedIn: LiveData<Boolean> = _userLoggedIn
    private val _userSignedUp = MutableLiveData(false)
    val userSignedUp: LiveData<Boolean> = _userSignedUp
    private val _emailSent = MutableLiveData(false)
    val emailSent: LiveData<Boolean> = _emailSent
    private val _authenticateFailed = MutableLiveData(false)
    val authenticateFailed: LiveData<Boolean> = _authenticateFailed
    private val _promptToLogin = MutableLiveData(false)
    val promptToLogin: LiveData<Boolean> = _promptToLogin
    private val _availableSubscriptions = MutableLiveData<List<Offer>>()
    val availableSubscriptions: LiveData<List<Offer>> = _availableSubscriptions
    private val _billingFlow = MutableLiveData<BillingFlowParams?>()
    val billingFlow: LiveData<BillingFlowParams?> = _billingFlow

    /** The store's products by id, as far as the store answered. */
    private val products = mutableMapOf<String, ProductDetails>()

    val billingClient: BillingClient = BillingClient.newBuilder(contextUtil.context)
        .setListener { result, purchases -> viewModelScope.launch { onPurchasesUpdated(result, purchases) } }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun authenticate(email: String, password: String, calledFrom: String, rememberMe: Boolean) {
        if (email.isEmpty() || password.isEmpty()) return error(R.string.error_login_fields)
        load {
            startSession(userRepository.login(email, password))
            // Remembered, the password signs in again when the server drops the session.
            Prefs.saveUserPassword(if (rememberMe) password else "")
            _userLoggedIn.value = true
        }
    }

    /** Signs up only; the screen then asks the user to log in. */
    fun createNewUser(email: String, password: String, confirmPassword: String, calledFrom: String, rememberMe: Boolean) {
        when {
            !email.isValidEmail() -> error(R.string.error_invalid_email)
            password.isEmpty() -> error(R.string.error_empty_password)
            password != confirmPassword -> error(R.string.error_password_mismatch)
            else -> load {
                userRepository.signup(email, password, "")
                _userSignedUp.value = true
            }
        }
    }

    fun sendEmailLoginLink(email: String) {
        if (!email.isValidEmail()) return error(R.string.error_invalid_email)
        load {
            userRepository.sendLoginLink(email)
            _emailSent.value = true
        }
    }

    /** [code] is the link's "token" parameter. */
    fun authenticateByCode(code: String, method: String) = load {
        startSession(userRepository.loginByCode(code))
        _userLoggedIn.value = true
    }

    fun authenticateByCookie(cookie: String, calledFrom: String) = load {
        startSession(userRepository.loginByCookie(cookie))
        _userLoggedIn.value = true
    }

    /**
     * Refreshes the user and the subscriber state. A session the server refuses ends, unless a
     * remembered password signs in again; a network failure leaves the session as it is.
     */
    fun verifyUser() = load {
        try {
            Prefs.saveUserData(userRepository.verify())
        } catch (e: VolleyError) {
            if (e.networkResponse?.statusCode == 401 && !signInAgain()) {
                endSession()
                _promptToLogin.value = true
                return@load
            }
        }
        _userLoggedIn.value = UserProfile.isLoggedIn
    }

    fun logout() = load {
        runCatching { userRepository.logout() }
        endSession()
    }

    /** Keeps the product of an active Play subscription, or none when the store has none or is unavailable. */
    fun loadPurchases() = load {
        val purchases = if (!connect()) emptyList() else suspendCancellableCoroutine { cont ->
            val params = QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(params) { _, list -> cont.resume(list) }
        }
        val active = purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        Prefs.setSubscription(active?.products?.firstOrNull() ?: "")
    }

    /**
     * The config's offers (those of [offerIds] when given) that the store sells; all of them when
     * the store is unavailable, so the screen shows them and the checkout says it cannot sell.
     */
    fun getAvailableSubscriptions(
        source: String,
        offerIds: ArrayList<String>,
        referringMemberId: String,
        referringPageType: String
    ) = load {
        val offers = parseOffers(Prefs.getProfileConfig()).filter { offerIds.isEmpty() || it.id in offerIds }
        if (offers.isEmpty() || !connect()) {
            _availableSubscriptions.value = offers
            return@load
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(offers.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it.productId).setProductType(ProductType.SUBS).build()
        }).build()
        val details = suspendCancellableCoroutine { cont ->
            billingClient.queryProductDetailsAsync(params) { _, result -> cont.resume(result.productDetailsList) }
        }
        details.forEach { products[it.productId] = it }
        _availableSubscriptions.value = offers.filter { it.productId in products }
    }

    /** Asks the screen to open the store's checkout for [offer]; an error when the store does not sell it. */
    fun launchBillingFlow(offer: Offer? = availableSubscriptions.value?.firstOrNull()) {
        val product = offer?.let { products[it.productId] }
        val offerToken = product?.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?: return error(R.string.error_billing_unavailable)
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product).setOfferToken(offerToken).build()
        _billingFlow.value = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build()
    }

    fun billingFlowStarted() {
        _billingFlow.value = null
    }

    fun loginCompleted() {
        _userLoggedIn.value = false
    }

    fun signUpCompleted() {
        _userSignedUp.value = false
    }

    fun emailSentProcessed() {
        _emailSent.value = false
    }

    fun authenticateFailedProcessed() {
        _authenticateFailed.value = false
    }

    fun consumeLoginPrompt() {
        _promptToLogin.value = false
    }

    fun consumeError() {
        _showError.value = null
    }

    override fun onCleared() {
        billingClient.endConnection()
    }

    /** A bought subscription is acknowledged; the user logs in to have it counted, if not yet. */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val bought = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (result.responseCode != BillingResponseCode.OK || bought == null) {
            if (result.responseCode != BillingResponseCode.USER_CANCELED) error(R.string.error_purchase_failed)
            return
        }
        Prefs.setSubscription(bought.products.firstOrNull() ?: "")
        if (!bought.isAcknowledged) {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(bought.purchaseToken).build()
            ) { }
        }
        EventBus.getDefault().post("ad_free_acquired")
        if (UserProfile.isLoggedIn) _userLoggedIn.value = true else _authenticateFailed.value = true
    }

    /** Stores a session answer: the token, its expiry (the server gives ms, Prefs takes s) and the user. */
    private fun startSession(answer: String) {
        val json = getJsonFromString(answer)
        Prefs.setAuthToken(getString(json, "token"), getLong(json, "expires") / 1000)
        Prefs.saveUserData(answer)
    }

    /** Logs in with the remembered password; false when there is none or the server refuses it. */
    private suspend fun signInAgain(): Boolean {
        val password = Prefs.getUserPassword()
        return password.isNotEmpty() &&
            runCatching { startSession(userRepository.login(UserProfile.userName, password)) }.isSuccess
    }

    private fun endSession() {
        Prefs.setAuthToken("", 0)
        Prefs.saveUserData("{}")
        Prefs.saveUserPassword("")
        _userLoggedIn.value = false
    }

    private suspend fun connect(): Boolean = billingClient.isReady || suspendCancellableCoroutine { cont ->
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (cont.isActive) cont.resume(result.responseCode == BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun error(@StringRes message: Int) {
        _showError.value = contextUtil.context.getString(message)
    }

    /** Runs [block] on the main thread with isLoading set; a failure shows the server's error, else a network error. */
    private fun load(block: suspend () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = ++running > 0
            try {
                block()
            } catch (e: Exception) {
                e.printStackTrace()
                val body = (e as? VolleyError)?.networkResponse?.data?.let { String(it) } ?: ""
                _showError.value = getString(getJsonFromString(body), "error")
                    .ifEmpty { contextUtil.context.getString(R.string.network_error) }
            } finally {
                _isLoading.value = --running > 0
            }
        }
    }
}
