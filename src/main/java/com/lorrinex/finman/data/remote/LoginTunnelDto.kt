/*
 * Serializable record holding an account id, a token and an expiry in seconds.
 */
package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginTunnelDto(
    val account_id: Int,
    val token: String,
    val expires_in_seconds: Int,
)
