/*
 * An alert banner's title, link, audio URL, texts and colour strings; Config.banner starts as the
 * all-empty default.
 */
package com.callavia.android.appsetup.model

data class AlertBanner(
    val title: String = "",
    val link: String = "",
    val audioUrl: String = "",
    val backgroundColor: String = "",
    val textColor: String = "",
    val bannerText: String = "",
    val labelText: String = "",
    val labelTextColor: String = "",
    val labelBackgroundColor: String = ""
)
