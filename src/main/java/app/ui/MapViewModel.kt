/*
 * Loads the service points for the region's city in the view model's scope and publishes them. The
 * last list is kept in tags, so a map built later can still draw it. Camera requests are passed on
 * as LiveData.
 */
package app.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import card.mifare.AppConfig
import java.util.Locale
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.map.MapTag
import ru.cyvezo.transport.fragment.content
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.rustore.geo.data.MapLocation

/**
 * The Map tab's state: the service points ([tags], posted to [points]) of the city saved for the region
 * ([defaultCity] when none is), and where the camera is to go ([camera]: a place and a zoom).
 */
class MapViewModel : ViewModel() {
    var tags: List<MapTag> = emptyList()
    var defaultCity = 0
    val points = MutableLiveData<List<MapTag>>()
    val camera = MutableLiveData<Pair<MapLocation, Float>>()

    fun reload() {
        viewModelScope.launch {
            // The city is read from the region's settings group on every load, so a city chosen
            // since the last load is used.
            val city = Settings.getInt(SettingsKeys.getRegionalSettingsGroupName(AppConfig.region), "city", defaultCity)
            tags = try {
                ApiClient.apiService().getMapByLanguage(AppConfig.region, city, Locale.getDefault().language)
                    .content { it.status }.data
            } catch (e: Exception) {
                // Any failure gives an empty list, so the screen shows no points instead of an
                // error.
                emptyList()
            }
            // tags is assigned before this is posted, so the map callback and the observer see the
            // same list.
            points.value = tags
        }
    }

    fun moveCamera(lat: Double, lng: Double, zoom: Float, tag: MapTag) {
        // Only the place and the zoom are posted; the fragment's observer animates the map to
        // them.
        camera.value = MapLocation(lat, lng) to zoom
    }
}
