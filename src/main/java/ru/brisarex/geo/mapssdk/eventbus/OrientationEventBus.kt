package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import ru.brisarex.geo.data.MagnetometerEvent
import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.Vector3

internal class OrientationEventBus(
    callbackHandler: Handler,
) : BaseEventBus<Vector3>(callbackHandler, MagnetometerEvent.EMPTY) {

    private var orientationSource: OrientationSource? = null

    fun setOrientationSource(source: OrientationSource) {
        // With subscribers, the old source is deactivated first. The new one is stored first so that
        // activation below uses it; with no subscribers it waits for the first subscribe.
        if (hasSubscribers()) orientationSource?.deactivate()
        orientationSource = source
        if (hasSubscribers()) {
            orientationSource?.activate(::onMagnetometerEvent)
        }
    }

    override fun subscribe(onEvent: (Vector3) -> Unit) {
        // The orientation source is activated only for the first subscriber, checked before the
        // listener is queued.
        if (!hasSubscribers()) {
            orientationSource?.activate(::onMagnetometerEvent)
        }
        super.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (Vector3) -> Unit) {
        // Returns early when nothing is subscribed, so the source is never deactivated without a
        // preceding activation.
        if (!hasSubscribers()) return
        super.unsubscribe(onEvent)
        if (!hasSubscribers()) {
            orientationSource?.deactivate()
        }
    }

    private fun onMagnetometerEvent(vector: Vector3) {
        value = vector
    }

}
