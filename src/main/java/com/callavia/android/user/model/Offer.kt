package com.callavia.android.user.model

/** A subscription offer; [productId] is its Play product (the offer's service id unless given). */
data class Offer(
    val id: String,
    val serviceId: String,
    val displayTitle: String,
    val displaySubtitle: String,
    val displayImage: String,
    val buttonText: String,
    val productId: String = serviceId,
    val priority: Int = 0
)
