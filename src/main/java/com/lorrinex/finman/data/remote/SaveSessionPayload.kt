package com.lorrinex.finman.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaveSessionPayload(
    val token: String,
    val cookies: String,
    val domain: String,
)
