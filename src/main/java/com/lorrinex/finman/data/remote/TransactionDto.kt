package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TransactionDto(
    val id: Int,
    val amount: Double,
)
