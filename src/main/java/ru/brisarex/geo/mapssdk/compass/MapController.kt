/*
 * Keeps at most one listener for each of two sources: the map delegate's event stream and the "my
 * location" button's events. Removal unsubscribes the stored function object itself, so the bus
 * sees the same reference it was given. CommonDiModules registers this as a factory, so each
 * lookup gets its own pair of slots.
 */
package ru.brisarex.geo.mapssdk.compass

import ru.brisarex.geo.mapssdk.MapView
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEvent
import ru.brisarex.geo.mapssdk.eventbus.Subscribable
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent

/**
 * A controller's link to the map: one listener of the map's events and one of the "my location" button's events.
 * Adding a listener replaces the one before.
 */
class MapController(
    private val map: MapViewDelegate,
    private val locationButtonEvents: Subscribable<MyLocationBtnEvent>,
    val mapView: MapView?,
) {
    private var mapEventListener: ((MapViewEvent) -> Unit)? = null
    private var locationButtonListener: ((MyLocationBtnEvent) -> Unit)? = null

    fun addMapEventListener(listener: (MapViewEvent) -> Unit) {
        removeMapEventListener()
        // also subscribes the very lambda that is then stored. Unsubscribing the old one first
        // keeps a second add from leaving two listeners on the map.
        mapEventListener = listener.also(map::subscribe)
    }

    fun removeMapEventListener() {
        // When nothing is stored, nothing is unsubscribed, so removing twice is harmless.
        mapEventListener?.let(map::unsubscribe)
        mapEventListener = null
    }

    fun addCurrentLocationButtonListener(listener: (MyLocationBtnEvent) -> Unit) {
        removeCurrentLocationButtonListener()
        locationButtonListener = listener.also(locationButtonEvents::subscribe)
    }

    fun removeCurrentLocationButtonListener() {
        locationButtonListener?.let(locationButtonEvents::unsubscribe)
        locationButtonListener = null
    }
}
