/*
 * Loads the configured region's name and its map list in the device language, in one coroutine on
 * viewModelScope, and publishes each result to LiveData as it arrives. The content extension below
 * turns each Retrofit reply into its body or an ApiException, so every failure ends up in the
 * single catch.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import card.mifare.AppConfig
import errors.ApiException
import errors.ErrorResult
import helpers.AppHelpers
import java.util.Locale
import kotlinx.coroutines.launch
import retrofit2.Response
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.map.MapListItem

/** The chosen region's name and its cities (maps); a failed load posts its error to [errorMessage]. */
class RegionMapViewModel : ViewModel() {
    val isLoading = MutableLiveData(false)
    val regionName = MutableLiveData<String>()
    val cities = MutableLiveData<List<MapListItem>>()
    val errorMessage = MutableLiveData<ErrorResult>()

    /**
     * The two requests run one after the other, so if the regions call fails, the maps are never
     * requested and cities keeps its old value.
     */
    fun loadRegion() {
        viewModelScope.launch {
            isLoading.value = true
            try {
                val api = ApiClient.apiService()
                val language = Locale.getDefault().language
                val regions = api.getRegions(language).content { it.status }.data
                // A region id that is not in the list gives an empty name, not an error.
                regionName.value = regions.firstOrNull { it.id == AppConfig.region }?.name.orEmpty()
                cities.value = api.getMapsListByLanguage(AppConfig.region, language).content { it.status }.data
            } catch (e: Exception) {
                AppHelpers.postError(e, false, errorMessage)
            } finally {
                isLoading.value = false
            }
        }
    }
}

/** The body of a reply with status 0; another status, or the HTTP code of a failed reply, throws ApiException. */
internal fun <T> Response<T>.content(status: (T) -> Int): T {
    // Worked cases: HTTP 200 with status 0 returns the body, HTTP 200 with status 5 throws
    // ApiException(5), and HTTP 500 throws ApiException(500).
    val code = if (isSuccessful) status(body()!!) else code()
    if (code != 0) throw ApiException(code)
    return body()!!
}
