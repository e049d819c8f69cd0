package com.callavia.android.appsetup.model

/**
 * Image URLs shown where content has no image, in three sizes.
 */
data class DefaultImage(
    val lg: String = "",
    val md: String = "",
    val sm: String = ""
)
