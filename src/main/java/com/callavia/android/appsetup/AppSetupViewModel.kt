package com.callavia.android.appsetup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.network.apiGet
import kotlinx.coroutines.launch

/**
 * Loads the main and profile configuration at launch. An app older than the configured minimum
 * version stops at the upgrade prompt instead of reporting the data loaded.
 */
class AppSetupViewModel : ViewModel() {
    private val _configLoaded = MutableLiveData<Boolean>()
    val configLoaded: LiveData<Boolean> = _configLoaded
    private val _dataLoaded = MutableLiveData<Boolean>()
    val dataLoaded: LiveData<Boolean> = _dataLoaded
    private val _showErrorDialog = MutableLiveData<Boolean>()
    val showErrorDialog: LiveData<Boolean> = _showErrorDialog
    private val _showUpdateDialog = MutableLiveData<Boolean>()
    val showUpdateDialog: LiveData<Boolean> = _showUpdateDialog

    fun loadData() {
        _showErrorDialog.value = false
        viewModelScope.launch {
            try {
                val mainConfig = apiGet("app/config")
                val profileConfig = apiGet("app/profile")
                Prefs.setMainConfig(mainConfig)
                Prefs.setProfileConfig(profileConfig)
            } catch (e: Exception) {
                e.printStackTrace()
                _showErrorDialog.value = true
                return@launch
            }
            _configLoaded.value = true
            if (PromptUtil.isUpgradeRequired() && ProfileConfig.upgradeRequiredPrompt != null) {
                _showUpdateDialog.value = true
            } else {
                _dataLoaded.value = true
            }
        }
    }

    fun updateDialogShown() {
        // Only a shown dialog is cleared: setting the value from its own observer would call it
        // back again.
        if (_showUpdateDialog.value == true) _showUpdateDialog.value = false
    }
}
