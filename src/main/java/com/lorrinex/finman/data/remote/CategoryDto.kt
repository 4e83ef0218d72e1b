/*
 * Serializable record pairing a category name with its numeric total.
 */
package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val category: String,
    val total: Double,
)
