/*
 * Keeps the button's follow-location state as the current value of its own event bus, starting
 * disabled. Device fixes update the last known location and the location marker. Camera events
 * turn following off once the user moves the map away. follow is the only place the state changes:
 * it tells the map, re-centres on the last fix when enabling, then publishes the new event.
 */
package ru.brisarex.geo.mapssdk.currentlocation

import android.os.Handler
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.mapssdk.currentlocation.marker.LocationMarker
import ru.brisarex.geo.mapssdk.eventbus.BaseEventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import kotlin.math.abs

data class MyLocationBtnEvent(val isEnable: Boolean)

typealias LocationButtonListener = (MyLocationBtnEvent) -> Unit

interface IMutableCurrentLocationModel {
    var locationEventListener: ((MapLocation) -> Unit)?

    fun clickBtn()

    fun cameraMove(position: MapLocation, tolerance: Float)

    fun cameraMoveFinished()

    fun cameraRotate(rotation: Float)

    fun cameraMovement(translation: Float)

    fun deviceLocationChanged(location: MapLocation)
}

/**
 * The "my location" button: while it is on, the map follows the device and is centred on it. Each change goes out
 * to the button's subscribers as a MyLocationBtnEvent.
 */
class MyLocationBtnController(
    callbackHandler: Handler,
    private val map: MapViewDelegate,
    private val marker: LocationMarker,
) : BaseEventBus<MyLocationBtnEvent>(callbackHandler, MyLocationBtnEvent(false)), IMutableCurrentLocationModel {

    override var locationEventListener: ((MapLocation) -> Unit)? = null
    /**
     * Last device fix. It stays null until deviceLocationChanged first runs, so camera checks do
     * nothing and enabling skips the re-centre.
     */
    private var location: MapLocation? = null

    /**
     * FOLLOW_LOCATION and FOLLOW_BEARING both mean following.
     */
    fun setMode(mode: MapMode) = follow(mode != MapMode.NONE)

    /**
     * Toggles from the last published event, not from the map's state.
     */
    override fun clickBtn() = follow(!value.isEnable)

    override fun deviceLocationChanged(location: MapLocation) {
        this.location = location
        marker.show(location)
    }

    /**
     * A camera that moved off the device by more than tolerance degrees no longer follows it.
     */
    override fun cameraMove(position: MapLocation, tolerance: Float) {
        val device = location ?: return
        // Compares the larger of the two coordinate offsets in degrees. For example, device 55.75,
        // 37.62 and camera 55.76, 37.62 differ by 0.01, which with a tolerance of 0.005 turns
        // following off.
        if (value.isEnable && maxOf(abs(device.latitude - position.latitude), abs(device.longitude - position.longitude)) > tolerance) {
            follow(false)
        }
    }

    override fun cameraMoveFinished() = Unit

    override fun cameraRotate(rotation: Float) = Unit

    override fun cameraMovement(translation: Float) {
        // Any nonzero drag ends following, whatever its size.
        if (value.isEnable && translation != 0f) follow(false)
    }

    private fun follow(enable: Boolean) {
        map.followLocation(enable)
        // The map switches mode before the animated re-centre, and subscribers hear of the change
        // only after both.
        if (enable) location?.let { map.setCenter(it, true) }
        value = MyLocationBtnEvent(enable)
    }
}
