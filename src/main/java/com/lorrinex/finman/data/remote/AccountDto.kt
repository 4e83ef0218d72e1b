package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AccountDto(
    val id: Int,
    val bank: String,
    val name: String,
    val needs_relogin: Boolean = false,
    val last_sync_at: String? = null,
    val last_sync_error: String? = null,
)
