package com.lorrinex.finman.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorrinex.finman.data.remote.CategoryDto
import com.lorrinex.finman.data.remote.DailyTotalDto
import com.lorrinex.finman.data.remote.FinManApi
import com.lorrinex.finman.data.remote.MonthlyTotalDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AnalyticsViewModel(application: Application) : AndroidViewModel(application) {
    private val api = FinManApi(application.applicationContext)

    private val _daily = MutableStateFlow<List<DailyTotalDto>>(emptyList())
    val daily: StateFlow<List<DailyTotalDto>> = _daily

    private val _categories = MutableStateFlow<List<CategoryDto>>(emptyList())
    val categories: StateFlow<List<CategoryDto>> = _categories

    private val _monthly = MutableStateFlow<List<MonthlyTotalDto>>(emptyList())
    val monthly: StateFlow<List<MonthlyTotalDto>> = _monthly

    private val _monthlyCategories = MutableStateFlow<List<CategoryDto>>(emptyList())
    val monthlyCategories: StateFlow<List<CategoryDto>> = _monthlyCategories

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                _daily.value = api.getDaily(30)
                _categories.value = api.getCategories(30)
                _monthly.value = api.getMonthly(6)
                _monthlyCategories.value = api.getMonthlyCategories(null)
            } catch (e: Throwable) {
                // показываем ошибку пользователю
                _error.value = "Ошибка загрузки: " + (e.localizedMessage ?: e.toString())
            } finally {
                _isLoading.value = false
            }
        }
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AnalyticsViewModel(application) as T
        }
    }
}
