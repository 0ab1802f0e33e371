/*
 * load reads the e-mail and the e-mail news flag from the profile, storing the e-mail in the
 * "settings" group. saveEmail writes the e-mail to the server and then locally. Each call gets a
 * new ProfileRepository from repositoryProvider. result carries both the save's success and
 * errors, so observers must check its content.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import card.mifare.AppConfig
import errors.ApiException
import errors.ErrorResult
import helpers.AppHelpers
import javax.inject.Provider
import kotlinx.coroutines.launch
import ru.cyvezo.transport.utils.Settings

/**
 * The e-mail screen of the profile: the stored e-mail ([prefilled] once it came from the server), whether it looks
 * like an e-mail, the user's confirmation, the "news by e-mail" flag and the result of saving ([result]: success, or
 * the error).
 */
class NotificationsFragmentViewModel : ViewModel() {
    val repositoryProvider = Provider { ProfileRepository() }
    val prefilled = MutableLiveData<Boolean>()
    val isLoading = MutableLiveData(false)
    val result = MutableLiveData<ErrorResult>()
    val confirmed = MutableLiveData<Boolean>()
    val newsChecked = MutableLiveData<Boolean>()
    val emailValid = MutableLiveData(false)

    fun load() {
        viewModelScope.launch {
            try {
                val repository = repositoryProvider.get()
                // Only a non-null e-mail is stored, so a missing server value keeps the local one.
                repository.getField("email")?.let { Settings.putString("settings", "email", it) }
                // Example: "1" gives true, while null or "0" gives false.
                newsChecked.value = repository.getField("email-news") == "1"
                // Checked after the e-mail has been stored above.
                prefilled.value = AppConfig.AppConfigStore.getEmail() != null
            } catch (e: Exception) {
                // Load errors go through AppHelpers.postError with false into the same result
                // LiveData that saving uses.
                AppHelpers.postError(e, false, result)
            }
        }
    }

    fun saveEmail(email: String) {
        viewModelScope.launch {
            isLoading.value = true
            try {
                repositoryProvider.get().setField("email", email)
                // Stored locally only after the server call returns without throwing, so a failure
                // keeps the old local e-mail.
                Settings.putString("settings", "email", email)
                // Success is signalled as an ErrorResult wrapping ApiException(0), with the second
                // argument set to true.
                result.value = ErrorResult(ApiException(0), true)
            } catch (e: Exception) {
                result.value = ErrorResult(e)
            } finally {
                isLoading.value = false
            }
        }
    }
}
