/*
 * Shows the accounts held by an AccountsViewModel and turns taps on the screen into calls on that
 * view model. The screen collects three state flows (the account list, a loading flag and an
 * optional message) and recomposes whenever any of them emits. Each account is drawn by
 * AccountCard, which gets only callbacks, so all actions go through the view model. The floating
 * button asks the view model to create an account, and the settings button passes navigation back
 * to the caller.
 */
package com.lorrinex.finman.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrinex.finman.data.remote.AccountDto
import com.lorrinex.finman.ui.viewmodel.AccountsViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsScreen(
    onSettingsClick: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as Application
    // viewModel() reuses an existing instance in the current owner's scope, so the Factory builds
    // one only when none exists yet.
    val vm: AccountsViewModel = viewModel(factory = AccountsViewModel.Factory(app))
    val accounts by vm.accounts.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val message by vm.message.collectAsState()


    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Счета") },
                actions = {
                    TextButton(onClick = onSettingsClick) { Text("Настройки") }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { vm.createAccount() }) { Text("+") }
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The loading, message and empty rows are checked separately, so a message can show
            // together with the loading row or the empty text.
            if (isLoading) {
                item { Text("Загрузка...") }
            }
            message?.let { msg ->
                item { Text(msg) }
            }
            // The empty text is hidden while loading: an empty list with isLoading true shows only
            // the loading row, and with isLoading false it shows only the empty text.
            if (accounts.isEmpty() && !isLoading) {
                item { Text("Нет счетов") }
            }

            // Keying by id keeps each card tied to its account when the list refreshes or
            // reorders; LazyColumn rejects duplicate keys, so ids must be unique.
            items(items = accounts, key = { it.id }) { acc ->
                AccountCard(
                    acc = acc,
                    onLogin = { vm.relogin(acc) },
                    onSync = { vm.syncAccount(acc.id) },
                    onReset = { vm.resetSession(acc.id) },
                )
            }
        }
    }
}

@Composable
private fun AccountCard(
    acc: AccountDto,
    onLogin: () -> Unit,
    onSync: () -> Unit,
    onReset: () -> Unit,
) {
    // Accounts flagged needs_relogin get the error container colour, so they stand out from the
    // rest.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = if (acc.needs_relogin) CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer
        ) else CardDefaults.cardColors()
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("${acc.name} (${acc.bank})", style = MaterialTheme.typography.bodyLarge)
            if (acc.needs_relogin) {
                Text("Требуется вход", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
            }
            // The sync time and the sync error each appear only when non-null, and their raw
            // values are printed.
            acc.last_sync_at?.let { Text("Последний синк: $it", style = MaterialTheme.typography.bodySmall) }
            acc.last_sync_error?.let { Text("Ошибка: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = onLogin) { Text("Вход") }
                Button(onClick = onSync) { Text("Синк") }
                // The row already puts 8dp between children, so this spacer makes the gap before
                // the reset button 8 + 8 + 8 = 24dp.
                Spacer(Modifier.width(8.dp))
                Button(onClick = onReset) { Text("Сброс") }
            }
        }
    }
}
