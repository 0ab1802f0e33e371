/*
 * Sets the map fragment's cityChanged flag, then reloads its map controller.
 */
package app.ui


/**
 * Смена города на карте.
 */
class ChangeCityAction(private val fragment: MapFragment) {
    
    suspend fun run() {
        fragment.cityChanged = true
        fragment.mapController().reload()
    }
}
