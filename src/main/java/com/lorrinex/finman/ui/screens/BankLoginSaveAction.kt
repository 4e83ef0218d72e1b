/*
 * Renders a row button asking the view model to save the session for the stored account, login URL
 * and domain.
 */
package com.lorrinex.finman.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrinex.finman.ui.viewmodel.BankLoginViewModel

class BankLoginSaveAction(
    private val isSaving: State<Boolean>,
    private val viewModel: BankLoginViewModel,
    private val accountId: Int,
    private val loginUrl: String,
    private val domain: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        Button(
            onClick = { viewModel.saveSession(accountId, loginUrl, domain) },
            modifier = Modifier.padding(end = 8.dp),
            enabled = !isSaving.value,
            content = { Text("Сохранить") },
        )
    }
}
