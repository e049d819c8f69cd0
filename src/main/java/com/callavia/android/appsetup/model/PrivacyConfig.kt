/*
 * Pairs the privacy policy, terms and about us titles each with a link, and the contact title with
 * an email.
 */
package com.callavia.android.appsetup.model

data class PrivacyConfig(
    val privacyPolicyTitle: String,
    val privacyPolicyLink: String,
    val termsConditionsTitle: String,
    val termsConditionsLink: String,
    val aboutUsTitle: String,
    val aboutUsLink: String,
    val contactUsTitle: String,
    val contactUsEmail: String
)
