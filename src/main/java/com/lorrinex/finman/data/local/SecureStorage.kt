package com.lorrinex.finman.data.local

import android.content.Context

// The server address and the API key, kept in the app's private preferences.
class SecureStorage(context: Context) {
    private val prefs = context.getSharedPreferences("finman_settings", Context.MODE_PRIVATE)

    fun getApiKey(): String? = prefs.getString("api_key", null)

    fun getServerUrl(): String = prefs.getString("server_url", null) ?: ""

    fun save(serverUrl: String, apiKey: String) {
        prefs.edit().putString("server_url", serverUrl.trim()).putString("api_key", apiKey.trim()).apply()
    }
}
