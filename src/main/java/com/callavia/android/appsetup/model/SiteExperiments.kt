package com.callavia.android.appsetup.model

/**
 * Feature switches; each name is the key it is read from.
 */
data class SiteExperiments(
    val native_marketing_your_stories: Boolean,
    val native_article_shopping_cart_event: Boolean,
    val native_nielsen_tracking: Boolean,
    val native_hide_live_indicator: Boolean,
    val native_show_request_login_btn: Boolean,
    val native_ad_free_experience_lee: Boolean,
    val native_disable_automatic_login: Boolean,
    val native_collections_html: Boolean,
    val native_appman_blocks: Boolean,
    val native_android_eedition_drawing: Boolean,
    val native_notification_prompt_nag: Boolean
)
