/*
 * Shows one transaction's amount and, below it, the result of a receipt lookup for that
 * transaction. The lookup runs once per transaction id inside a LaunchedEffect. It writes three
 * remembered state values: the receipt, a loading flag and an error text. The body reads these to
 * choose between a spinner, an error, an open-receipt button or a not-found note. formatCurrency
 * renders the amount in the Russian locale's currency format.
 */
package com.lorrinex.finman.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorrinex.finman.data.remote.FinManApi
import com.lorrinex.finman.data.remote.ReceiptResponse
import com.lorrinex.finman.data.remote.TransactionDto
import java.text.NumberFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionDetailScreen(
    transaction: TransactionDto,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one FinManApi instance across recompositions, so a new one is not built on
    // every redraw.
    val api = remember { FinManApi(context) }
    var receipt by remember { mutableStateOf<ReceiptResponse?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Keyed on transaction.id, so the lookup starts on first composition and again only when a
    // different transaction id is passed.
    LaunchedEffect(transaction.id) {
        isLoading = true
        // runCatching turns a thrown exception into the error text, using "Ошибка" when the
        // exception has no localized message; a success stores the response as receipt.
        runCatching { api.getReceipt(transaction.id) }
            .onSuccess { receipt = it }
            .onFailure { error = it.localizedMessage ?: "Ошибка" }
        // The flag is cleared after both success and failure, so the spinner always gives way to
        // one of the other branches.
        isLoading = false
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Детали операции") },
            navigationIcon = {
                TextButton(onClick = onDone) { Text("Назад") }
            }
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = formatCurrency(transaction.amount),
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }

            // The order of checks matters: loading wins over error, and error wins over receipt.
            // If available is true but receipt_url is blank, the button still shows but stays
            // disabled.
            if (isLoading) {
                CircularProgressIndicator()
            } else if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error)
            } else if (receipt != null && (receipt?.available == true || !receipt?.receipt_url.isNullOrBlank())) {
                // The URL is read into a local here, so the click handler and the enabled flag use
                // the same value.
                val receiptUrl = receipt?.receipt_url
                Button(
                    onClick = {
                        if (receiptUrl != null) {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(receiptUrl))
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !receiptUrl.isNullOrBlank()
                ) {
                    Text("Открыть чек")
                }
            } else {
                Text(
                    text = "Чек для этой операции не найден",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Builds a new ru-RU currency formatter on each call, so the number gets Russian digit grouping, a
 * comma decimal separator and the ruble sign.
 */
private fun formatCurrency(value: Double): String =
    NumberFormat.getCurrencyInstance(Locale("ru", "RU")).format(value)
