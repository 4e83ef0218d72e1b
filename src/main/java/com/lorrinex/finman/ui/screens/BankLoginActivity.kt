/*
 * Reads the account id, login URL and domain from the launching intent, falling back to fixed
 * defaults, hands them to the bank login screen and finishes when it calls back.
 */
package com.lorrinex.finman.ui.screens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class BankLoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Yields -1 when the intent carries no account id.
        val accountId = intent.getIntExtra("account_id", -1)
        val loginUrl = intent.getStringExtra("login_url") ?: "https://www.tbank.ru/auth/login/"
        val domain = intent.getStringExtra("domain") ?: "tbank.ru"

        setContent {
            BankLoginScreen(
                accountId = accountId,
                loginUrl = loginUrl,
                domain = domain,
                onDone = { finish() },
            )
        }
    }
}
