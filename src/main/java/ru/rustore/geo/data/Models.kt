/*
 * Plain value types of the public map API, which the converters in the internal package mirror one
 * to one onto the SDK's types.
 */
package ru.rustore.geo.data

import android.graphics.Bitmap

data class LatLon(val latitude: Double, val longitude: Double)

/**
 * Bearing is optional and is passed to the SDK as given, null included.
 */
data class MapLocation(val latitude: Double, val longitude: Double, val bearing: Float? = null)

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

data class Vector3(val x: Float, val y: Float, val z: Float)

data class MapError(val message: String)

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
 * Like MapStyle, MapMode and MarkerImage, these names must match the SDK's enums, because
 * conversion goes by name through valueOf.
 */
enum class MapEventType {
    MoveStart, MoveEnd, Move, OnClusterClicked, OnMapClicked, OnMapLongClicked, OnMarkerClicked,
    RotateStart, RotateEnd, Rotate, ZoomStart, ZoomEnd, Zoom, None
}

/**
 * A marker without an alignment is centred, using Center's own default offsets.
 */
data class MarkerEntity(
    val id: String,
    val coordinates: MapLocation,
    val imageSrc: ImageSrc,
    val alignment: ImageAlignment = ImageAlignment.Center(),
)

/**
 * Because this is sealed, the marker converter's when needs no else branch, and each new source
 * kind must get a branch there.
 */
sealed interface ImageSrc

data class BitmapSrc(val bitmap: Bitmap) : ImageSrc

data class ResourceSrc(val resId: Int) : ImageSrc

data class PresetSrc(val image: MarkerImage) : ImageSrc

enum class MarkerImage { BLUE, RED, GREEN }
