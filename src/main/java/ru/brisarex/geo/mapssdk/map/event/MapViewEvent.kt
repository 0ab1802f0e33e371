/*
 * Defines the event types a map delivers to its listeners. BaseWebView's bridge decodes the page's
 * events: the event name picks a class from pageEvents, and Gson fills it from the JSON. The start
 * and end events of move, zoom and rotate subclass the plain event, so a check for MapMoveEvent
 * also matches MoveStartEvent and MoveEndEvent. A new page event needs both a class and a
 * pageEvents entry, and the bridge drops any name without one. The nested CameraEvents have no
 * entry there, so they never come from the bridge.
 */
package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.ScreenLocation

/**
 * Every event of the map view. The page's events are the classes below; the nested ones are the camera and build
 * events of the compass and "my location" controllers.
 */
sealed class MapViewEvent {
    private val userAction: Boolean = false

    /**
     * True when a gesture of the user caused the event, as the page reports it.
     */
    fun isUserAction(): Boolean = userAction

    object BuildInfoChanged : MapViewEvent()
    object BuildInfoNotChanged : MapViewEvent()
    object Buffering : MapViewEvent()
    /**
     * Idle is the value MapViewEventBus starts with.
     */
    object Idle : MapViewEvent()
    object Destroy : MapViewEvent()

    sealed class CameraEvents : MapViewEvent() {
        data class MapCameraTranslation(val translation: Float) : CameraEvents()
        data class MapCameraRotation(val rotation: Float) : CameraEvents()
        data class CameraPositionChanged(val position: MapLocation) : CameraEvents()
    }
}

object MapInitEvent : MapViewEvent()
object ResourcesLoadedEvent : MapViewEvent()
object MapReadyEvent : MapViewEvent()
object MapIdleEvent : MapViewEvent()
/**
 * message is read from the page's error JSON.
 */
data class MapErrorEvent(val message: String) : MapViewEvent()

data class MapClickEvent(val latitude: Double, val longitude: Double, val screenLocation: ScreenLocation) : MapViewEvent()
data class MapLongClickEvent(val latitude: Double, val longitude: Double, val screenLocation: ScreenLocation) : MapViewEvent()
data class MarkerClickEvent(val markerId: String, val latitude: Double, val longitude: Double) : MapViewEvent()
data class ClusterClickEvent(val latitude: Double, val longitude: Double) : MapViewEvent()

/**
 * Open so that the start and end events share its fields; the page's plain "move" event is read
 * into this class itself.
 */
open class MapMoveEvent(val latitude: Double, val longitude: Double, val zoom: Double, val bounds: MapBounds) : MapViewEvent()
class MoveStartEvent(latitude: Double, longitude: Double, zoom: Double, bounds: MapBounds) :
    MapMoveEvent(latitude, longitude, zoom, bounds)
class MoveEndEvent(latitude: Double, longitude: Double, zoom: Double, bounds: MapBounds) :
    MapMoveEvent(latitude, longitude, zoom, bounds)

/**
 * Read directly for "zoom"; its subclasses are read for the start and end of a zoom.
 */
open class MapZoomEvent(val zoom: Double, val scale: Double) : MapViewEvent()
class ZoomStartEvent(zoom: Double, scale: Double) : MapZoomEvent(zoom, scale)
class ZoomEndEvent(zoom: Double, scale: Double) : MapZoomEvent(zoom, scale)

/**
 * Read directly for "rotate"; its subclasses are read for the start and end of a rotation.
 */
open class MapRotateEvent(val bearing: Double) : MapViewEvent()
class RotateStartEvent(bearing: Double) : MapRotateEvent(bearing)
class RotateEndEvent(bearing: Double) : MapRotateEvent(bearing)

/**
 * The page's event names, each with the class its JSON is read into.
 */
internal val pageEvents = mapOf(
    "init" to MapInitEvent::class.java, "loaded" to ResourcesLoadedEvent::class.java,
    "ready" to MapReadyEvent::class.java, "idle" to MapIdleEvent::class.java, "error" to MapErrorEvent::class.java,
    "click" to MapClickEvent::class.java, "longclick" to MapLongClickEvent::class.java,
    "markerclick" to MarkerClickEvent::class.java, "clusterclick" to ClusterClickEvent::class.java,
    "movestart" to MoveStartEvent::class.java, "move" to MapMoveEvent::class.java, "moveend" to MoveEndEvent::class.java,
    "zoomstart" to ZoomStartEvent::class.java, "zoom" to MapZoomEvent::class.java, "zoomend" to ZoomEndEvent::class.java,
    "rotatestart" to RotateStartEvent::class.java, "rotate" to MapRotateEvent::class.java,
    "rotateend" to RotateEndEvent::class.java,
)
