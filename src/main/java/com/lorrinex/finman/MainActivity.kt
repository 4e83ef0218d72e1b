package com.lorrinex.finman

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.lorrinex.finman.ui.screens.AccountsScreen
import com.lorrinex.finman.ui.screens.SettingsScreen
import com.lorrinex.finman.ui.viewmodel.AccountsViewModel

class MainActivity : ComponentActivity() {
    // The same view model that AccountsScreen takes, so that leaving the settings reloads its list.
    private val accountsViewModel: AccountsViewModel by viewModels { AccountsViewModel.Factory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            MaterialTheme {
                var showSettings by rememberSaveable { mutableStateOf(false) }
                if (showSettings) {
                    SettingsScreen(onDone = {
                        showSettings = false
                        accountsViewModel.refresh()
                    })
                } else {
                    AccountsScreen(onSettingsClick = { showSettings = true })
                }
            }
        }
    }
}
