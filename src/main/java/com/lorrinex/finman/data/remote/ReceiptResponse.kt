package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptResponse(
    val available: Boolean,
    val receipt_url: String? = null,
)
