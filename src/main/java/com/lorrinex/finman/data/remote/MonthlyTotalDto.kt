package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MonthlyTotalDto(
    val month: String,
    val income: Double,
    val expense: Double,
)
