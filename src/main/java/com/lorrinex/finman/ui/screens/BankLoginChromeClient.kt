/*
 * Forwards each WebView page-load progress update, from 0 to 100, to the given callback.
 */
package com.lorrinex.finman.ui.screens

import android.webkit.WebChromeClient
import android.webkit.WebView

class BankLoginChromeClient(
    private val onProgress: (Int) -> Unit,
) : WebChromeClient() {
    override fun onProgressChanged(
        view: WebView?,
        newProgress: Int,
    ) {
        onProgress(newProgress)
    }
}
