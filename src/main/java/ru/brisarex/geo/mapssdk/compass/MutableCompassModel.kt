/*
 * Drives the compass button from a map mode: setMode builds a compass state object and hands it
 * the view, the map, the orientation bus and vectorCallback. Sensor vectors reach whichever
 * sensorsEventListener is current through that one stable callback, and doRotate turns the arrow
 * and the background together. MapRotationActionProcessor is fed the start and end of each gesture
 * and turns bearing-follow off when the user turned the map. headingOf works like this: x 0, y 1
 * gives 0; x -1, y 0 gives 90; x 1, y 0 gives atan2 -90, plus 360, so 270.
 */
package ru.brisarex.geo.mapssdk.compass

import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.mode.state.BackgroundCompassState
import ru.brisarex.geo.mapssdk.compass.mode.state.BlackCompassState
import ru.brisarex.geo.mapssdk.compass.mode.state.BlueCompassState
import ru.brisarex.geo.mapssdk.eventbus.Subscribable
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import kotlin.math.atan2

/**
 * The compass widget.
 */
interface CompassViewDelegate {
    fun setState(state: CompassViewState)

    fun rotateArrow(angle: Float)

    fun rotateBackground(angle: Float)

    fun rotateArrowToBackground()
}

enum class CompassViewState { Black, Blue }

enum class State { NONE }

/**
 * Heading of the device in degrees clockwise from north (0 to 360), from the magnetic field along its axes (device lying flat).
 */
fun headingOf(vector: Vector3): Float =
    ((Math.toDegrees(atan2(-vector.x.toDouble(), vector.y.toDouble())) + 360) % 360).toFloat()

/**
 * The compass button. Its mode picks the compass state: Background while nothing is followed, Black (north up,
 * the arrow turns with the sensor) while the location is followed, Blue while the map turns with the heading.
 */
class MutableCompassModel(
    private val map: MapViewDelegate,
    private val orientationEventBus: Subscribable<Vector3>,
) {
    var compassView: CompassViewDelegate? = null
    var sensorsEventListener: ((Vector3) -> Unit)? = null
    var mapRotationListener: MapRotationActionProcessor? = null
    var state = State.NONE
        private set
    private var mode = MapMode.NONE

    // A single lambda kept for the model's life, so ProductFacade can subscribe it and later
    // unsubscribe the same reference while sensorsEventListener is swapped behind it. Vectors that
    // arrive while no listener is set are dropped.
    val vectorCallback: (Vector3) -> Unit = { sensorsEventListener?.invoke(it) }

    fun setMode(mode: MapMode) {
        this.mode = mode
        val compassState = when (mode) {
            MapMode.NONE -> BackgroundCompassState()
            MapMode.FOLLOW_LOCATION -> BlackCompassState()
            MapMode.FOLLOW_BEARING -> BlueCompassState()
        }
        compassState.applyState(compassView, map, orientationEventBus, null, vectorCallback)
    }

    // Toggles between the two follow modes. FOLLOW_BEARING goes to FOLLOW_LOCATION, and both NONE
    // and FOLLOW_LOCATION go to FOLLOW_BEARING.
    fun clickBtn() = setMode(if (mode == MapMode.FOLLOW_BEARING) MapMode.FOLLOW_LOCATION else MapMode.FOLLOW_BEARING)

    // Only leaves NONE; a button that already follows the location or the bearing keeps its mode.
    fun activateControlBtn() {
        if (mode == MapMode.NONE) setMode(MapMode.FOLLOW_LOCATION)
    }

    fun deactivateControlBtn() = setMode(MapMode.NONE)

    fun setState(state: State) {
        this.state = state
    }

    fun doRotate(arrowAngle: Float, backgroundAngle: Float) {
        compassView?.rotateArrow(arrowAngle)
        compassView?.rotateBackground(backgroundAngle)
    }
}

/**
 * Watches a camera gesture: one that ends with another bearing than it began with turned the map by hand, and the
 * map stops following the heading.
 */
class MapRotationActionProcessor(private val map: MapViewDelegate) {
    private var startBearing: Double? = null

    /**
     * Keeps the first bearing of a gesture, so repeated start calls within one gesture do not move
     * the reference.
     */
    fun onRotateStarted() {
        if (startBearing == null) startBearing = map.bearing
    }

    fun onRotateFinished() {
        // This is an exact Double comparison. A gesture from 0.0 that ends at 45.0 turns
        // bearing-follow off, and one back at 0.0 leaves it on. A finish with no start does
        // nothing, and the reference is cleared either way.
        if (startBearing != null && startBearing != map.bearing) map.followBearing(false)
        startBearing = null
    }
}
