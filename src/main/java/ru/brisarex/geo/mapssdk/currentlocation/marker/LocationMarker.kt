/*
 * Draws and moves the device-position marker through the map delegate, remembering whether the
 * icon has been set up.
 */
package ru.brisarex.geo.mapssdk.currentlocation.marker

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

/**
 * The user's position on the map: the marker is drawn with the first fix and then moved with each one.
 */
class LocationMarker(private val map: MapViewDelegate) {
    private var drawn = false

    fun show(location: MapLocation) {
        // setMyPositionIcon runs only for the first position after creation or reset; every later
        // fix just moves the marker.
        if (!drawn) {
            drawn = true
            map.setMyPositionIcon()
        }
        map.setCurrentLocation(location)
    }

    /**
     * Forgets the marker, so the next fix, from a new source, draws it again.
     */
    fun reset() {
        drawn = false
    }
}
