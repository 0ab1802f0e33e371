/*
 * loadInfo runs both refresh blocks, each in its own try so that one failure doesn't stop the
 * other. It then reads the two links back from the region's settings group and publishes them, so
 * what is shown always comes from settings.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.InfoWorkerImpl
import app.repository.offerUpdateBlock
import app.repository.regulationsUpdateBlock
import card.helpers.InfoHelper
import card.mifare.AppConfig
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys

/**
 * The offer and documents links as the region's settings keep them after each refresh ("" when there is none):
 * [offerInfo], [paymentInfo], and [info] with the links there are under "offer" and "documents".
 */
class InfoViewModel : ViewModel() {
    private val worker = InfoWorkerImpl(InfoHelper(ApiClient.apiService()))
    val isLoading = MutableLiveData(false)
    val info = MutableLiveData<Map<String, String>>()
    val offerInfo = MutableLiveData<String>()
    val paymentInfo = MutableLiveData<String>()

    fun loadInfo() {
        viewModelScope.launch {
            isLoading.value = true
            try {
                worker.offerUpdateBlock()
            } catch (e: Exception) {
            }
            try {
                worker.regulationsUpdateBlock()
            } catch (e: Exception) {
            }
            // Settings are read even when both refreshes failed, so links stored earlier still
            // show.
            val group = SettingsKeys.getRegionalSettingsGroupName(AppConfig.region)
            // A missing key reads as "". Example: offer stored and documents missing give
            // offerInfo the link, paymentInfo "", and info holding only the "offer" entry.
            val links = listOf("offer", "documents").associateWith { Settings.getString(group, it).orEmpty() }
            offerInfo.value = links.getValue("offer")
            paymentInfo.value = links.getValue("documents")
            info.value = links.filterValues { it.isNotEmpty() }
            isLoading.value = false
        }
    }
}
