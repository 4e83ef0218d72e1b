/*
 * Holds the accounts screen state in three StateFlows: the account list, a loading flag and a user
 * message. It runs remote account operations on viewModelScope. Each operation sets the loading
 * flag, clears the message and wraps the API call in runCatching, so a thrown error becomes a
 * message rather than a crash. It then clears the flag and, on success, reloads the list through
 * refresh. relogin instead opens the bank login screen.
 */
package com.lorrinex.finman.ui.viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorrinex.finman.data.local.SecureStorage
import com.lorrinex.finman.data.remote.AccountDto
import com.lorrinex.finman.data.remote.FinManApi
import com.lorrinex.finman.ui.screens.BankLoginActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountsViewModel(application: Application) : AndroidViewModel(application) {
    private val api = FinManApi(application.applicationContext)

    private val _accounts = MutableStateFlow<List<AccountDto>>(emptyList())
    val accounts: StateFlow<List<AccountDto>> = _accounts

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    init {
        // Starts the first load as soon as the ViewModel is created.
        refresh()
    }

    fun refresh() {
        // Drops the call while any operation holds the loading flag, including create, sync and
        // reset.
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            _message.value = null
            // On failure the previous list is kept, and only the message changes.
            runCatching { _accounts.value = api.getAccounts() }
                .onFailure { _message.value = "Ошибка загрузки: ${it.localizedMessage ?: it.toString()}" }
            _isLoading.value = false
        }
    }

    fun createAccount(onSuccess: () -> Unit = {}) {
        val context = getApplication<Application>().applicationContext
        val settings = SecureStorage(context)
        val key = settings.getApiKey()
        // A null or blank stored key only sets a message, and no request is sent.
        if (key.isNullOrBlank()) {
            _message.value = "Сначала введите API key в Настройках"
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            _message.value = null
            val result = runCatching {
                // The name is numbered from the current list size, so with two accounts loaded the
                // new one is named "Т-Банк 3".
                api.createAccount(bank = "tinkoff", name = "Т-Банк ${_accounts.value.size + 1}")
                android.widget.Toast.makeText(context, "Счёт добавлен", android.widget.Toast.LENGTH_SHORT).show()
                // onSuccess runs inside runCatching, so an exception from the callback is reported
                // as a failed add and skips the refresh.
                onSuccess()
            }.onFailure {
                _message.value = "Не удалось добавить: ${it.localizedMessage ?: it.toString()}"
            }
            _isLoading.value = false
            // refresh() is a no-op while loading, so reload only after the flag is cleared
            if (result.isSuccess) refresh()
        }
    }

    fun syncAccount(accountId: Int) {
        val context = getApplication<Application>().applicationContext
        viewModelScope.launch {
            _isLoading.value = true
            _message.value = null
            val result = runCatching {
                val res = api.syncAccount(accountId)
                // login_failed is checked first. Any other non-ok status shows the error text, or
                // the status when error is null. Only "ok" reports the inserted count.
                val text = when {
                    res.status == "login_failed" -> "Требуется вход в банк"
                    res.status != "ok" -> "Ошибка синхронизации: ${res.error ?: res.status}"
                    else -> "Синхронизировано: ${res.inserted} операций"
                }
                _message.value = text
                android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show()
            }.onFailure {
                _message.value = "Ошибка синхронизации: ${it.localizedMessage ?: it.toString()}"
            }
            _isLoading.value = false
            if (result.isSuccess) refresh()
        }
    }

    fun resetSession(accountId: Int) {
        val context = getApplication<Application>().applicationContext
        viewModelScope.launch {
            _isLoading.value = true
            _message.value = null
            val result = runCatching {
                api.resetSession(accountId)
                android.widget.Toast.makeText(context, "Сессия сброшена", android.widget.Toast.LENGTH_SHORT).show()
            }.onFailure {
                _message.value = "Ошибка сброса: ${it.localizedMessage ?: it.toString()}"
            }
            _isLoading.value = false
            if (result.isSuccess) refresh()
        }
    }

    fun relogin(acc: AccountDto) {
        val context = getApplication<Application>().applicationContext
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, and the
        // chosen account reaches the login screen as the "account_id" extra.
        context.startActivity(
            Intent(context, BankLoginActivity::class.java)
                .putExtra("account_id", acc.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not inspected, so every request gets an AccountsViewModel.
            return AccountsViewModel(application) as T
        }
    }
}
