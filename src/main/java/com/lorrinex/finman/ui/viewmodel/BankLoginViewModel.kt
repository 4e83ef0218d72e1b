package com.lorrinex.finman.ui.viewmodel

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorrinex.finman.data.remote.FinManApi
import com.lorrinex.finman.data.remote.SaveSessionPayload
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BankLoginViewModel(application: Application) : AndroidViewModel(application) {
    private val api = FinManApi(application.applicationContext)

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving

    private val _status = MutableStateFlow("Войдите в банк и нажмите Готово")
    val status: StateFlow<String> = _status

    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done

    private val ctx: Context get() = getApplication<Application>().applicationContext

    fun saveSession(accountId: Int, loginUrl: String, domain: String) {
        viewModelScope.launch {
            _isSaving.value = true
            _status.value = "Сохранение сессии..."
            try {
                val tun = api.createLoginTunnel(accountId)
                val cookieStr = CookieManager.getInstance().getCookie(loginUrl) ?: ""
                api.saveSession(accountId, SaveSessionPayload(tun.token, cookieStr, domain))
                _status.value = "Сессия сохранена. Можно синхронизировать."
                Toast.makeText(ctx, "Сессия сохранена", Toast.LENGTH_SHORT).show()
                _done.value = true
            } catch (e: Throwable) {
                _status.value = "Ошибка сохранения: ${e.localizedMessage ?: e.toString()}"
            } finally {
                _isSaving.value = false
            }
        }
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BankLoginViewModel(application) as T
        }
    }
}
