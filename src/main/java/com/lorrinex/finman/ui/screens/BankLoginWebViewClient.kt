package com.lorrinex.finman.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class BankLoginWebViewClient : WebViewClient() {
    // Every navigation is loaded inside the WebView itself.
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ) = false
}
