/*
 * Plain value types for a map: coordinates, camera options, style and follow modes, sensor
 * vectors, errors, markers with their images and alignments, clusters and map events. It also
 * holds the interfaces that location and orientation sources implement. Most types are data
 * classes, so they compare and copy by value.
 */
package ru.brisarex.geo.data

import android.graphics.Bitmap

data class LatLon(val latitude: Double, val longitude: Double)

/**
 * bearing defaults to null; EMPTY is latitude 0 and longitude 0 with no bearing.
 */
data class MapLocation(val latitude: Double, val longitude: Double, val bearing: Float? = null) {
    companion object {
        val EMPTY = MapLocation(0.0, 0.0)
    }
}

/**
 * The box is fixed by its north-west and south-east corners.
 */
data class MapBounds(val northWest: LatLon, val southEast: LatLon)

/**
 * A point on the screen in dp.
 */
data class ScreenLocation(val x: Double, val y: Double)

data class MapCameraOptions(val bearing: Float? = null, val zoom: Float? = null)

enum class MapStyle { LIGHT, DARK }

/**
 * How the camera follows the user: not at all, the position, or the position and the heading.
 */
enum class MapMode { NONE, FOLLOW_LOCATION, FOLLOW_BEARING }

/**
 * Not a data class, so two vectors with equal components are not equal.
 */
open class Vector3(val x: Float, val y: Float, val z: Float)

/**
 * Magnetic field along the device axes, in microtesla.
 */
class MagnetometerEvent(x: Float, y: Float, z: Float) : Vector3(x, y, z) {
    companion object {
        /**
         * EMPTY is declared as Vector3, so callers see it as a plain vector.
         */
        val EMPTY: Vector3 = MagnetometerEvent(0f, 0f, 0f)
    }
}

open class MapError(val message: String)

/**
 * The message is the exception's toString, which holds its class name and its message.
 */
class InternalMapError(val e: Exception) : MapError(e.toString())

/**
 * A marker is centred with no offset unless another alignment is given.
 */
data class MarkerEntity(
    val id: String,
    val coordinates: MapLocation,
    val imageSrc: ImageSrc,
    val alignment: ImageAlignment = ImageAlignment.Center(),
)

/**
 * Sealed, so a marker image is always a bitmap, a resource id or one of the preset dots.
 */
sealed interface ImageSrc

data class BitmapSrc(val bitmap: Bitmap) : ImageSrc

data class ResourceSrc(val resId: Int) : ImageSrc

data class PresetSrc(val image: MarkerImage) : ImageSrc

/**
 * Built-in marker pictures: a dot of the given colour.
 */
enum class MarkerImage(val color: Int) { BLUE(0xFF2688EB.toInt()), RED(0xFFE53935.toInt()), GREEN(0xFF43A047.toInt()) }

sealed interface ImageAlignment {
    /**
     * Only Center carries offsets; the other alignments are objects without data.
     */
    data class Center(val offsetX: Int = 0, val offsetY: Int = 0) : ImageAlignment
    object Top : ImageAlignment
    object Bottom : ImageAlignment
    object Right : ImageAlignment
    object Left : ImageAlignment
    object BottomLeft : ImageAlignment
    object BottomRight : ImageAlignment
    object TopLeft : ImageAlignment
    object TopRight : ImageAlignment
}

/**
 * The colours are strings and stay null when not given.
 */
data class Cluster(
    val id: String,
    val markers: List<MarkerEntity>,
    val radius: Int,
    val textColor: String? = null,
    val backgroundColor: String? = null,
)

/**
 * Every field except userAction and eventType may be null.
 */
data class MapCommonEvent(
    val userAction: Boolean,
    val eventType: MapEventType,
    val zoom: Double?,
    val bearing: Double?,
    val mapLocation: LatLon?,
    val bounds: MapBounds?,
    val markerId: String?,
    val screenLocation: ScreenLocation?,
    val scale: Double?,
)

/**
 * None is a regular value of the enum, not the absence of an event.
 */
enum class MapEventType {
    MoveStart, MoveEnd, Move, OnClusterClicked, OnMapClicked, OnMapLongClicked, OnMarkerClicked,
    RotateStart, RotateEnd, Rotate, ZoomStart, ZoomEnd, Zoom, None
}

/**
 * There are two activate overloads, one without a listener and one that takes a listener for new
 * locations.
 */
interface LocationSource {
    fun activate()

    fun activate(listener: (MapLocation) -> Unit)

    fun deactivate()

    fun setMapErrorListener(onMapError: (MapError) -> Unit)
}

/**
 * The listener receives readings as Vector3, for example a MagnetometerEvent.
 */
interface OrientationSource {
    fun activate(listener: (Vector3) -> Unit)

    fun deactivate()
}
