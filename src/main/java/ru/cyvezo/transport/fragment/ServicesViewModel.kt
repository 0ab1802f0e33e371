/*
 * Loads the configured region's service list in the device language and publishes it to services,
 * with isLoading set to true while the request runs.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import card.mifare.AppConfig
import java.util.Locale
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.service.ServiceItem

class ServicesViewModel : ViewModel() {
    val isLoading = MutableLiveData(false)
    val services = MutableLiveData<List<ServiceItem>>()

    fun loadServices() {
        viewModelScope.launch {
            isLoading.value = true
            try {
                // On any failure services keeps its previous value, and the finally block still
                // clears isLoading.
                services.value = ApiClient.apiService()
                    .getServicesListByLanguage(AppConfig.region, Locale.getDefault().language).content { it.status }.data
            } catch (e: Exception) {
            } finally {
                isLoading.value = false
            }
        }
    }
}
