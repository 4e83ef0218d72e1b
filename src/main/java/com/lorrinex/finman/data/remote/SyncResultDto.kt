/*
 * Holds one account's sync result, decoded by kotlinx.serialization with these snake_case names as
 * keys.
 */
package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding, but account_id, status and inserted are
 * required.
 */
@Serializable
data class SyncResultDto(
    val account_id: Int,
    val status: String,
    val inserted: Int,
    val raw_count: Int = 0,
    val source: String? = null,
    val needs_relogin: Boolean = false,
    val error: String? = null,
)
