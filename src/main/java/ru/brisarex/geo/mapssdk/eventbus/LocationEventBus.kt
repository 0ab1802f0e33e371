/*
 * Feeds locations from a replaceable source into the event bus, keeping that source active only
 * while the bus has subscribers.
 */
package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapLocation

internal class LocationEventBus(
    callbackHandler: Handler,
) : BaseEventBus<MapLocation>(callbackHandler, MapLocation.EMPTY) {

    private var locationSource: LocationSource? = null

    fun setLocationSource(source: LocationSource) {
        // hasSubscribers counts queued additions, so a source set right after a subscribe is
        // activated at once.
        if (hasSubscribers()) {
            locationSource?.deactivate()
            source.activate(::onLocationChanged)
        }
        locationSource = source
    }

    override fun subscribe(onEvent: (MapLocation) -> Unit) {
        if (!hasSubscribers()) {
            locationSource?.activate(::onLocationChanged)
        }
        super.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (MapLocation) -> Unit) {
        // Returns early so deactivate is not called again when nothing is subscribed.
        if (!hasSubscribers()) return
        super.unsubscribe(onEvent)
        if (!hasSubscribers()) {
            locationSource?.deactivate()
        }
    }

    private fun onLocationChanged(location: MapLocation) {
        value = location
    }


}
