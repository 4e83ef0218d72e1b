/*
 * Shows a bank login page in an embedded WebView under a top bar whose actions come from
 * BankLoginSaveAction, and reports completion to the caller. A BankLoginViewModel built from the
 * Application supplies three observed flows: a saving flag, a status message and a done flag. The
 * saving flag drives a progress bar and is also passed as a State object to the save action. When
 * done turns true, onDone runs once for that change.
 */
package com.lorrinex.finman.ui.screens

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrinex.finman.ui.viewmodel.BankLoginViewModel

/**
 * Screen for bank login in a WebView.
 *
 * @param accountId The bank account ID.
 * @param loginUrl The URL to load in the WebView.
 * @param domain The bank domain, handed to the top bar actions.
 * @param onDone Callback when login is complete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BankLoginScreen(
    accountId: Int,
    loginUrl: String,
    domain: String,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // The view model factory takes an Application, so the composable's context is unwrapped to its
    // application context.
    val application = context.applicationContext as android.app.Application

    val viewModel: BankLoginViewModel = viewModel(
        factory = BankLoginViewModel.Factory(application),
    )

    // The State object itself is kept so BankLoginSaveAction can read the current saving flag,
    // while the delegated isSaving below serves this screen's own layout.
    val isSavingState = viewModel.isSaving.collectAsState()
    val isSaving by isSavingState
    val status by viewModel.status.collectAsState()
    val done by viewModel.done.collectAsState()
    // Holds page load progress scaled from the WebView's 0–100 percent to 0–1, for example 45
    // becomes 0.45f.
    var progress by remember { mutableFloatStateOf(0f) }

    // Notify the caller once done
    LaunchedEffect(done) {
        // The effect is keyed on done, so onDone runs only when done changes to true, not on every
        // recomposition.
        if (done) onDone()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Connexion à la banque") },
                actions = { with(BankLoginSaveAction(isSavingState, viewModel, accountId, loginUrl, domain)) { invoke() } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (isSaving) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Text(
                text = status,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )

            // WebView
            AndroidWebView(
                url = loginUrl,
                onProgress = { p -> progress = p / 100f },
            )
        }
    }
}

/**
 * AndroidView calls the factory only when first composed, so a later change to url does not reload
 * the page.
 */
@Composable
private fun AndroidWebView(
    url: String,
    onProgress: (Int) -> Unit,
) {
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Login pages may need scripts and DOM storage, so both are switched on.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.loadsImagesAutomatically = true
                // Uses the http.agent system property as the user agent, or keeps the WebView
                // default when it is unset.
                settings.userAgentString = System.getProperty("http.agent") ?: settings.userAgentString

                // CookieManager is a process-wide singleton, so these cookie settings reach every
                // WebView in the app.
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                webChromeClient = BankLoginChromeClient(onProgress)
                webViewClient = BankLoginWebViewClient()
                // The page is loaded only after both clients are set, so progress events from the
                // first load reach onProgress.
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
