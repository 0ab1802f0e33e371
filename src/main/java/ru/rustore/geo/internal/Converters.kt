/*
 * Translates between the public map types and the SDK's, so callers never handle SDK classes.
 * Values are copied field by field, enums are matched by name through valueOf, and sealed types go
 * through exhaustive when branches. Nested parts such as coordinates, markers and colours convert
 * through these same functions. GeoConverter exposes a few of them outside the module.
 */
package ru.rustore.geo.internal

import ru.rustore.geo.data.BitmapSrc
import ru.rustore.geo.data.Cluster
import ru.rustore.geo.data.ImageAlignment
import ru.rustore.geo.data.LatLon
import ru.rustore.geo.data.MapBounds
import ru.rustore.geo.data.MapCameraOptions
import ru.rustore.geo.data.MapCommonEvent
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapEventType
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MapMode
import ru.rustore.geo.data.MapStyle
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.PresetSrc
import ru.rustore.geo.data.ResourceSrc
import ru.rustore.geo.data.ScreenLocation
import ru.rustore.geo.data.Vector3
import ru.rustore.geo.data.layers.CircleSource
import ru.rustore.geo.data.layers.GeojsonSource
import ru.rustore.geo.data.layers.Layer
import ru.rustore.geo.data.layers.MapDataSource
import ru.rustore.geo.data.layers.PaintColor
import ru.rustore.geo.data.layers.PaintOpacity
import ru.rustore.geo.data.layers.PolylineSource
import ru.brisarex.geo.data.BitmapSrc as SdkBitmapSrc
import ru.brisarex.geo.data.Cluster as SdkCluster
import ru.brisarex.geo.data.ImageAlignment as SdkImageAlignment
import ru.brisarex.geo.data.LatLon as SdkLatLon
import ru.brisarex.geo.data.MagnetometerEvent as SdkMagnetometerEvent
import ru.brisarex.geo.data.MapBounds as SdkMapBounds
import ru.brisarex.geo.data.MapCameraOptions as SdkMapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent as SdkMapCommonEvent
import ru.brisarex.geo.data.MapError as SdkMapError
import ru.brisarex.geo.data.MapLocation as SdkMapLocation
import ru.brisarex.geo.data.MapMode as SdkMapMode
import ru.brisarex.geo.data.MapStyle as SdkMapStyle
import ru.brisarex.geo.data.MarkerEntity as SdkMarkerEntity
import ru.brisarex.geo.data.MarkerImage as SdkMarkerImage
import ru.brisarex.geo.data.PresetSrc as SdkPresetSrc
import ru.brisarex.geo.data.ResourceSrc as SdkResourceSrc
import ru.brisarex.geo.data.ScreenLocation as SdkScreenLocation
import ru.brisarex.geo.data.Vector3 as SdkVector3
import ru.brisarex.geo.data.layers.CircleSource as SdkCircleSource
import ru.brisarex.geo.data.layers.GeojsonSource as SdkGeojsonSource
import ru.brisarex.geo.data.layers.Layer as SdkLayer
import ru.brisarex.geo.data.layers.LayerPaint as SdkLayerPaint
import ru.brisarex.geo.data.layers.LayerType as SdkLayerType
import ru.brisarex.geo.data.layers.LineGradientStop as SdkLineGradientStop
import ru.brisarex.geo.data.layers.MapDataSource as SdkMapDataSource
import ru.brisarex.geo.data.layers.PaintColor as SdkPaintColor
import ru.brisarex.geo.data.layers.PaintOpacity as SdkPaintOpacity
import ru.brisarex.geo.data.layers.PolylineSource as SdkPolylineSource

/**
 * The public model to the SDK's and back, field by field.
 */
internal fun LatLon.convert() = SdkLatLon(latitude, longitude)

/**
 * The reverse direction, for points coming back from the SDK.
 */
internal fun SdkLatLon.convert() = LatLon(latitude, longitude)

internal fun MapLocation.convert() = SdkMapLocation(latitude, longitude, bearing)

internal fun SdkMapLocation.convert() = MapLocation(latitude, longitude, bearing)

internal fun ScreenLocation.convert() = SdkScreenLocation(x, y)

internal fun SdkScreenLocation.convert() = ScreenLocation(x, y)

/**
 * In this file bounds convert only from the SDK, with each corner going through the LatLon
 * converter.
 */
internal fun SdkMapBounds.convert() = MapBounds(northWest.convert(), southEast.convert())

internal fun MapCameraOptions.convert() = SdkMapCameraOptions(bearing, zoom)

/**
 * Matched by name: DARK becomes the SDK's DARK, and a name the SDK lacks throws
 * IllegalArgumentException.
 */
internal fun MapStyle.convert() = SdkMapStyle.valueOf(name)

internal fun MapMode.convert() = SdkMapMode.valueOf(name)

/**
 * The SDK object built is a magnetometer event, returned as the SDK's Vector3 type.
 */
internal fun Vector3.convert(): SdkVector3 = SdkMagnetometerEvent(x, y, z)

internal fun MapError.convert() = SdkMapError(message)

internal fun SdkMapError.convert() = MapError(message)

/**
 * The event type maps by name, so an SDK type with no public counterpart throws
 * IllegalArgumentException. Location, bounds and screen position are converted only when present,
 * and the other fields are copied as they are.
 */
internal fun SdkMapCommonEvent.convert() = MapCommonEvent(
    userAction, MapEventType.valueOf(eventType.name), zoom, bearing, mapLocation?.convert(), bounds?.convert(), markerId,
    screenLocation?.convert(), scale,
)

/**
 * The image source keeps its payload, and a preset's colour maps by name. Center carries its
 * offsets, while the other alignments are single objects matched by equality.
 */
internal fun MarkerEntity.convert() = SdkMarkerEntity(
    id,
    coordinates.convert(),
    when (imageSrc) {
        is BitmapSrc -> SdkBitmapSrc(imageSrc.bitmap)
        is ResourceSrc -> SdkResourceSrc(imageSrc.resId)
        is PresetSrc -> SdkPresetSrc(SdkMarkerImage.valueOf(imageSrc.image.name))
    },
    when (alignment) {
        is ImageAlignment.Center -> SdkImageAlignment.Center(alignment.offsetX, alignment.offsetY)
        ImageAlignment.Top -> SdkImageAlignment.Top
        ImageAlignment.Bottom -> SdkImageAlignment.Bottom
        ImageAlignment.Right -> SdkImageAlignment.Right
        ImageAlignment.Left -> SdkImageAlignment.Left
        ImageAlignment.BottomLeft -> SdkImageAlignment.BottomLeft
        ImageAlignment.BottomRight -> SdkImageAlignment.BottomRight
        ImageAlignment.TopLeft -> SdkImageAlignment.TopLeft
        ImageAlignment.TopRight -> SdkImageAlignment.TopRight
    },
)

/**
 * Each marker goes through the marker converter; radius and colours pass through unchanged.
 */
internal fun Cluster.convert() = SdkCluster(id, markers.map { it.convert() }, radius, textColor, backgroundColor)

/**
 * This when is an expression over the sealed MapDataSource, so a new source type will not compile
 * until it gets a branch here; a circle's centre is converted as well.
 */
internal fun MapDataSource.convert(): SdkMapDataSource = when (this) {
    is GeojsonSource -> SdkGeojsonSource(id, geojsonData, lineMetrics)
    is PolylineSource -> SdkPolylineSource(id, polylineData, lineMetrics)
    is CircleSource -> SdkCircleSource(id, center.convert(), radius, steps)
}

/**
 * The layer type maps by name. Colour and opacity keep their kind, either a fixed value or a field
 * of the source data. Gradient stops copy their offset and colour, and a null list stays null.
 */
internal fun Layer.convert() = SdkLayer(
    layerId,
    sourceId,
    SdkLayerType.valueOf(type.name),
    SdkLayerPaint(
        when (val color = paintProperties.color) {
            is PaintColor.CustomColor -> SdkPaintColor.CustomColor(color.color)
            is PaintColor.SourceColor -> SdkPaintColor.SourceColor(color.colorField)
            // The property is nullable, so this branch is needed for the when to be exhaustive; an
            // unset colour stays unset.
            null -> null
        },
        when (val opacity = paintProperties.opacity) {
            is PaintOpacity.CustomOpacity -> SdkPaintOpacity.CustomOpacity(opacity.opacity)
            is PaintOpacity.SourceOpacity -> SdkPaintOpacity.SourceOpacity(opacity.opacityField)
            null -> null
        },
        paintProperties.width,
        paintProperties.lineGradient?.map { SdkLineGradientStop(it.offset, it.color) },
    ),
)

/**
 * Public entry points for code outside this module, where the internal extension functions are not
 * visible.
 */
object GeoConverter {
    fun convertMapLocation(mapLocation: MapLocation) = mapLocation.convert()

    fun convertMapError(mapError: MapError) = mapError.convert()

    fun convertVector3(vector: Vector3) = vector.convert()
}
