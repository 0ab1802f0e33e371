package app.ui

import app.ui.MapFragment as OpenMapFragment

/**
 * Смена города на карте.
 */
class ChangeCityAction(private val fragment: OpenMapFragment) {
    
    suspend fun run() {
        // The flag is set first so it is already true when reload() runs.
        fragment.cityChanged = true
        fragment.mapController().reload()
    }
}
