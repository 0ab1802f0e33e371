/*
 * Wraps a low-level maps SDK map controller behind a facade that takes and returns this package's
 * own data types. Nearly every method converts its arguments with convert(), forwards them to
 * mapController and converts any result back. Listener methods register a wrapper lambda with the
 * controller; the wrapper converts each SDK value before calling the caller's function. The two
 * optional controllers are used only by setMapFollowMode. Location and orientation sources are
 * handed over inside adapter objects. The class keeps no state of its own beyond the three
 * controllers given at construction.
 */
package ru.rustore.geo

import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.map.MapController
import ru.rustore.geo.data.Cluster
import ru.rustore.geo.data.LatLon
import ru.rustore.geo.data.LocationSource
import ru.rustore.geo.data.MapBounds
import ru.rustore.geo.data.MapCameraOptions
import ru.rustore.geo.data.MapCommonEvent
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MapMode
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.OrientationSource
import ru.rustore.geo.data.ScreenLocation
import ru.rustore.geo.data.layers.Layer
import ru.rustore.geo.data.layers.MapDataSource
import ru.rustore.geo.internal.convert

/**
 * A class representing the map instance.
 * @property mapController Instance of the mapSDK low-level map controller.
 * @property myLocationBtnController (optional) Instance of the mapSDK low-level MyLocationButton controller.
 * @property compassController (optional) Instance of the mapSDK low-level compass controller.
 */
class Map(
        private val mapController: MapController,
        private val myLocationBtnController: MyLocationBtnController? = null,
        private val compassController: CompassController? = null
) {

    /**
     * Returns whatever the controller's addCluster returns, so the result type follows the SDK
     * rather than this package.
     */
    fun addCluster(cluster: Cluster) = mapController.addCluster(cluster.convert())

    fun addLayer(layer: Layer) = mapController.addLayer(layer.convert())

    fun addMapDataSource(source: MapDataSource) = mapController.addMapDataSource(source.convert())

    fun addMarker(marker: MarkerEntity) = mapController.addMarker(marker.convert())

    /**
     * Each marker is converted on its own into a new list in the same order, and the whole list
     * goes to the controller in one call rather than one addMarker call per item.
     */
    fun addMarkers(markers: List<MarkerEntity>) = mapController.addMarkers(markers.map { it.convert() })

    /**
     * The controller receives a wrapper lambda, not the caller's function, and the wrapper
     * converts each SDK error before passing it on.
     */
    fun addOnErrorListener(onErrorListener: (MapError) -> Unit) =
            mapController.addOnErrorListener { mapError ->
                onErrorListener.invoke(mapError.convert())
            }

    fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) =
            mapController.addSourcesAndLayers(sources.map { it.convert() }, layers.map { it.convert() })

    fun changeStyle(style: ru.rustore.geo.data.MapStyle) = mapController.changeStyle(style.convert())

    fun enableDragPan(enable: Boolean) = mapController.enableDragPan(enable)

    fun enableZoomRotate(enable: Boolean) = mapController.enableZoomRotate(enable)

    fun fitBounds(northWest: LatLon, southEast: LatLon, animate: Boolean) =
            mapController.fitBounds(northWest.convert(), southEast.convert(), animate)

    /**
     * When duration is left out, null is forwarded as is. Each call that omits cameraOptions
     * builds a fresh default MapCameraOptions.
     */
    fun flyTo(latLon: LatLon, animate: Boolean, duration: Int? = null, cameraOptions: MapCameraOptions = MapCameraOptions()) =
            mapController.flyTo(latLon.convert(), animate, duration, cameraOptions.convert())

    /**
     * Getters pass the controller's nullable value through unchanged.
     */
    fun getBearing(): Double? = mapController.getBearing()

    /**
     * Because of the safe call, a null from the controller is returned as null and convert() is
     * not run.
     */
    fun getCenterCoordinates(): LatLon? = mapController.getCenterCoordinates()?.convert()

    /**
     * The result arrives through onResult rather than a return value, and both the screen point
     * and the map location are converted before onResult is called.
     */
    fun getCoordinates(point: ScreenLocation, onResult: (ScreenLocation, MapLocation) -> Unit) =
            mapController.getCoordinates(point.convert()) { screenLocation, mapLocation ->
                onResult(screenLocation.convert(), mapLocation.convert())
            }

    fun getCurrentLocationMarkerColor(): String? = mapController.getCurrentLocationMarkerColor()

    fun getMapBounds(): MapBounds? = mapController.getMapBounds()?.convert()

    fun getScale(): Double? = mapController.getScale()

    fun getZoom(): Double? = mapController.getZoom()

    fun hidePopUp(markerId: String) = mapController.hidePopUp(markerId)

    /**
     * The duration here is a Double, while flyTo takes an Int?; each is forwarded in its own type.
     */
    fun moveMarker(id: String, location: MapLocation, animate: Boolean, duration: Double) =
            mapController.moveMarker(id, location.convert(), animate, duration)

    fun removeAllMarkers() = mapController.removeAllMarkers()

    fun removeCluster(id: String) = mapController.removeCluster(id)

    fun removeLayer(layerId: String) = mapController.removeLayer(layerId)

    /**
     * These remove methods take no argument and forward straight to the controller, which pairs
     * each one with its set method below.
     */
    fun removeMapCommonEventsListener() = mapController.removeMapCommonEventsListener()

    fun removeMarker(id: String) = mapController.removeMarker(id)

    fun removeMarkerClickListener() = mapController.removeMarkerClickListener()

    fun removeOnMapMoveListener() = mapController.removeOnMapMoveListener()

    fun removeSource(sourceId: String) = mapController.removeSource(sourceId)

    fun removeZoomChangedListener() = mapController.removeZoomChangedListener()

    /**
     * Here, in setPadding, and in setZoom, animate defaults to true, whereas setCenter,
     * setCenterWithZoom and fitBounds require the caller to state it.
     */
    fun setBearing(bearing: Float, animate: Boolean = true) = mapController.setBearing(bearing, animate)

    fun setCenter(center: MapLocation, animate: Boolean) = mapController.setCenter(center.convert(), animate)

    fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animate: Boolean) =
            mapController.setCenterWithZoom(mapLocation.convert(), zoom, animate)

    fun setCurrentLocationHidden(hidden: Boolean) = mapController.setCurrentLocationHidden(hidden)

    fun setCurrentLocationMarkerColor(hex: String) = mapController.setCurrentLocationMarkerColor(hex)

    fun setDriveMode(enable: Boolean) = mapController.setDriveMode(enable)

    /**
     * Each call creates a new LocationSourceAdapter around the given source, and that adapter, not
     * the source itself, is what the controller holds.
     */
    fun setLocationSource(source: LocationSource) = mapController.setLocationSource(LocationSourceAdapter(source))

    fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) =
            mapController.setMapCommonEventsListener { mapCommonEvent ->
                listener.invoke(mapCommonEvent.convert())
            }

    /**
     * The same mode is converted separately for each optional controller. A controller that was
     * not supplied is skipped by the safe call, so with neither present the call does nothing, and
     * mapController is never touched.
     */
    fun setMapFollowMode(mode: MapMode) {
        myLocationBtnController?.setMode(mode.convert())
        compassController?.setMode(mode.convert())
    }

    fun setMinMaxZoom(minZoom: Float, maxZoom: Float) = mapController.setMinMaxZoom(minZoom, maxZoom)

    fun setNextPadding(top: Double, right: Double, bottom: Double, left: Double) =
            mapController.setNextPadding(top, right, bottom, left)

    fun setOnClusterClickListener(onCLickListener: (MapLocation) -> Unit) =
            mapController.setOnClusterClickListener { location ->
                onCLickListener.invoke(location.convert())
            }

    fun setOnMapClickListener(onClickListener: (MapLocation, ScreenLocation) -> Unit) =
            mapController.setOnMapClickListener { location, screenLocation ->
                onClickListener.invoke(location.convert(), screenLocation.convert())
            }

    fun setOnMapLongClickListener(onClickListener: (MapLocation, ScreenLocation) -> Unit) =
            mapController.setOnMapLongClickListener { location, screenLocation ->
                onClickListener.invoke(location.convert(), screenLocation.convert())
            }

    /**
     * Center and bounds are converted before the caller sees them; zoom is a Double and reaches
     * the caller unchanged.
     */
    fun setOnMapMoveListener(
            onMapMoveListener: (center: MapLocation, zoom: Double, mapBounds: MapBounds) -> Unit
    ) =
            mapController.setOnMapMoveListener { location, zoom, mapBounds ->
                onMapMoveListener.invoke(location.convert(), zoom, mapBounds.convert())
            }

    fun setOnMarkerClickListener(onCLickListener: (id: String, MapLocation) -> Unit) =
            mapController.setOnMarkerClickListener { id, location ->
                onCLickListener.invoke(id, location.convert())
            }

    /**
     * Unlike the other listeners, this one is passed straight through with no wrapper, since both
     * values are plain Doubles.
     */
    fun setOnZoomChangedListener(listener: (Double, Double) -> Unit) =
            mapController.setOnZoomChangedListener(listener)

    /**
     * As with setLocationSource, a new OrientationSourceAdapter is created around the source on
     * each call.
     */
    fun setOrientationSource(source: OrientationSource) =
            mapController.setOrientationSource(OrientationSourceAdapter(source))

    fun setPadding(top: Double, right: Double, bottom: Double, left: Double, animate: Boolean = true) =
            mapController.setPadding(top, right, bottom, left, animate)

    fun setZoom(zoom: Float, animate: Boolean = true) = mapController.setZoom(zoom, animate)

    fun showPopUp(
            markerId: String,
            content: String
    ) = mapController.showPopUp(markerId, content)

    /**
     * Forwards to the controller's getScreenCoordinates; the callback receives the coordinate and
     * its screen point, both converted back to this package's types.
     */
    fun viewPointByCoordinates(latLon: LatLon, onResult: (LatLon, ScreenLocation) -> Unit) =
            mapController.getScreenCoordinates(latLon.convert()) { mapLatLon, screenLocation ->
                onResult(mapLatLon.convert(), screenLocation.convert())
            }

    /**
     * Unless given, a delta of 0.5 is forwarded with animation on; zoomOut below uses the same
     * defaults.
     */
    fun zoomIn(delta: Float = 0.5F, animate: Boolean = true) = mapController.zoomIn(delta, animate)

    fun zoomOut(delta: Float = 0.5F, animate: Boolean = true) = mapController.zoomOut(delta, animate)
}
