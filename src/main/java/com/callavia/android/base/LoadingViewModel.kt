package com.callavia.android.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.AppController
import com.callavia.android.R
import kotlinx.coroutines.launch

/**
 * Loading and error state shared by the view models that fetch from the server.
 */
abstract class LoadingViewModel : ViewModel() {
    private var running = 0
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    fun consumeError() {
        _errorMessage.value = null
    }

    /**
     * Runs [block] on the main thread; isLoading stays true while any load runs, and a failure
     * becomes the error message.
     */
    protected fun load(block: suspend () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = ++running > 0
            try {
                block()
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = AppController.appContext.getString(R.string.load_failed)
            } finally {
                _isLoading.value = --running > 0
            }
        }
    }
}
