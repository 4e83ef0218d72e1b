/*
 * Serializable record of one date string with its income and expense totals.
 */
package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DailyTotalDto(
    val date: String,
    val income: Double,
    val expense: Double,
)
