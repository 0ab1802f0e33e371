/*
 * Loads the banners for the city stored in the current region's settings group and publishes them,
 * raising a loading flag around the request.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.BannerSource
import app.repository.BannerSourceImpl
import card.mifare.AppConfig
import java.util.Locale
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.banner.Banner
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys

/** The banners of the city (map) saved in the region's settings, as the city picker stores it; none saved is map 0. */
class BannersViewModel : ViewModel() {
    private val source: BannerSource = BannerSourceImpl(ApiClient.apiService())
    val isLoading = MutableLiveData(false)
    val banners = MutableLiveData<List<Banner>>()

    fun loadBanners() {
        viewModelScope.launch {
            isLoading.value = true
            try {
                // The settings group is picked by AppConfig.region, so after a region change the
                // banners come from that region's stored city.
                val city = Settings.getInt(SettingsKeys.getRegionalSettingsGroupName(AppConfig.region), "city")
                // Passes Int.MAX_VALUE as the second argument and the device's language code, such
                // as "ru", as the third.
                banners.value = source.getBanners(city, Int.MAX_VALUE, Locale.getDefault().language)
            } catch (e: Exception) {
            } finally {
                // Runs on success and failure. A failed request leaves banners with its previous
                // value and reports nothing.
                isLoading.value = false
            }
        }
    }
}
