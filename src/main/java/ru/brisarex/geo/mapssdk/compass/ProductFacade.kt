/*
 * Holds a single subscription for whichever model was attached last. Subscribing either model
 * first cancels the previous one, so attaching the location model detaches the compass, and the
 * reverse. Each subscription stores a closure that removes the exact listener it added.
 */
package ru.brisarex.geo.mapssdk.compass

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.currentlocation.IMutableCurrentLocationModel
import ru.brisarex.geo.mapssdk.eventbus.Subscribable

/**
 * Connects one model at a time to its bus: the compass model to the orientation, the "my location" model to the
 * device location.
 */
class ProductFacade(
    private val locationEventBus: Subscribable<MapLocation>,
    private val orientationEventBus: Subscribable<Vector3>,
) {
    private var unsubscribeModel: (() -> Unit)? = null

    fun subscribe(model: MutableCompassModel) = subscribe(orientationEventBus, model.vectorCallback)

    /**
     * The wrapper reads locationEventListener at each fix, so the model may set or replace it
     * after subscribing. Fixes that arrive while it is null are dropped.
     */
    fun subscribe(model: IMutableCurrentLocationModel) =
        subscribe(locationEventBus) { location: MapLocation -> model.locationEventListener?.invoke(location) }

    fun unsubscribe() {
        unsubscribeModel?.invoke()
        unsubscribeModel = null
    }

    private fun <T> subscribe(bus: Subscribable<T>, listener: (T) -> Unit) {
        // Unsubscribing first is what limits the facade to one listener. Without it, the old
        // closure would be overwritten and its listener never removed.
        unsubscribe()
        bus.subscribe(listener)
        unsubscribeModel = { bus.unsubscribe(listener) }
    }
}
