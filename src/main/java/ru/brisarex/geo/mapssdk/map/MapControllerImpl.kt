/*
 * Implements MapController mostly by forwarding each call unchanged to mapView, so camera, marker,
 * layer, most listener and lifecycle behaviour come from that delegate. Only error listeners and
 * the location and orientation sources take other paths. Error listeners go to errorDispatcher,
 * and orientation sources go to orientationEventBus. Location sources are wired to
 * errorDispatcher, then handed to locationEventBus, and then myLocationMarker is reset. The
 * controller keeps no state of its own beyond its five constructor properties.
 */
package ru.brisarex.geo.mapssdk.map

import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.mapssdk.currentlocation.marker.LocationMarker
import ru.brisarex.geo.mapssdk.error.MapErrorHandler
import ru.brisarex.geo.mapssdk.eventbus.LocationEventBus
import ru.brisarex.geo.mapssdk.eventbus.OrientationEventBus

/**
 * The two event buses are used here only to take new sources; this class never subscribes to them
 * or reads their values.
 */
internal class MapControllerImpl(
    private val mapView: MapViewDelegate,
    private val locationEventBus: LocationEventBus,
    private val orientationEventBus: OrientationEventBus,
    private val errorDispatcher: MapErrorHandler,
    private val myLocationMarker: LocationMarker,
) : MapController {
    override fun setCenter(
        center: MapLocation,
        animated: Boolean,
    ) {
        mapView.setCenter(center, animated)
    }

    /**
     * Center and zoom go to mapView in one call rather than as setCenter followed by setZoom.
     */
    override fun setCenterWithZoom(
        mapLocation: MapLocation,
        zoom: Float,
        animated: Boolean,
    ) {
        mapView.setCenterWithZoom(mapLocation, zoom, animated)
    }

    override fun setZoom(
        zoom: Float,
        animated: Boolean,
    ) {
        mapView.setZoom(zoom, animated)
    }

    /**
     * duration is nullable and passed through as is, so a null duration reaches mapView.flyTo
     * unchanged.
     */
    override fun flyTo(
        latLon: LatLon,
        animated: Boolean,
        duration: Int?,
        cameraOptions: MapCameraOptions,
    ) {
        mapView.flyTo(latLon, animated, duration, cameraOptions)
    }

    /**
     * min and max reach mapView unchanged and in this order; the controller does not compare them.
     */
    override fun setMinMaxZoom(
        min: Float,
        max: Float,
    ) {
        mapView.setMinMaxZoom(min, max)
    }

    override fun setBearing(
        bearing: Float,
        animated: Boolean,
    ) {
        mapView.setBearing(bearing, animated)
    }

    /**
     * Like the other getters here, returns mapView's nullable value as is; a null is not replaced
     * by a default, so callers must handle it.
     */
    override fun getBearing(): Double? {
        return mapView.bearing
    }

    override fun setDriveMode(enabled: Boolean) {
        mapView.setDriveMode(enabled)
    }

    override fun showPopUp(
        markerId: String,
        content: String,
    ) {
        mapView.showPopUp(markerId, content)
    }

    override fun hidePopUp(markerId: String) {
        mapView.hidePopUp(markerId)
    }

    override fun addMarker(marker: MarkerEntity) {
        mapView.addMarker(marker)
    }

    override fun removeMarker(id: String) {
        mapView.removeMarker(id)
    }

    override fun removeAllMarkers() {
        mapView.removeAllMarkers()
    }

    /**
     * The two corners go to mapView unchanged; this method does not check that northWest actually
     * lies north-west of southEast.
     */
    override fun fitBounds(
        northWest: LatLon,
        southEast: LatLon,
        animated: Boolean,
    ) {
        mapView.fitBounds(northWest, southEast, animated)
    }

    override fun getMapBounds(): MapBounds? {
        return mapView.mapBounds
    }

    override fun changeStyle(style: MapStyle) {
        mapView.changeStyle(style)
    }

    override fun getScale(): Double? {
        return mapView.mapScale
    }

    override fun enableZoomRotate(enabled: Boolean) {
        mapView.enableZoomRotate(enabled)
    }

    override fun enableDragPan(enabled: Boolean) {
        mapView.enableDragPan(enabled)
    }

    override fun zoomIn(
        zoom: Float,
        animated: Boolean,
    ) {
        mapView.zoomIn(zoom, animated)
    }

    override fun zoomOut(
        zoom: Float,
        animated: Boolean,
    ) {
        mapView.zoomOut(zoom, animated)
    }

    override fun getZoom(): Double? {
        return mapView.zoom
    }

    override fun setOnMapClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {
        mapView.setOnMapClickListener(onCLickListener)
    }

    override fun getCenterCoordinates(): LatLon? {
        return mapView.centerCoordinates
    }

    /**
     * Results arrive through onResult, which also receives the queried point, so a caller with
     * several requests in flight can tell the replies apart.
     */
    override fun getCoordinates(
        point: ScreenLocation,
        onResult: (ScreenLocation, MapLocation) -> Unit,
    ) {
        mapView.getCoordinates(point, onResult)
    }

    /**
     * Same callback shape as getCoordinates, with the queried LatLon passed back alongside the
     * screen position.
     */
    override fun getScreenCoordinates(
        latLon: LatLon,
        onResult: (LatLon, ScreenLocation) -> Unit,
    ) {
        mapView.getScreenCoordinates(latLon, onResult)
    }

    override fun setOnMapLongClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {
        mapView.setOnMapLongClickListener(onCLickListener)
    }

    override fun setOnMarkerClickListener(onCLickListener: (String, MapLocation) -> Unit) {
        mapView.setOnMarkerClickListener(onCLickListener)
    }

    override fun removeOnMapMoveListener() {
        mapView.removeOnMapMoveListener()
    }

    override fun removeMarkerClickListener() {
        mapView.removeMarkerClickListener()
    }

    override fun setPadding(
        top: Double,
        right: Double,
        bottom: Double,
        left: Double,
        animated: Boolean,
    ) {
        mapView.setPadding(top, right, bottom, left, animated)
    }

    /**
     * Unlike setPadding, this takes no animated flag; the four values are forwarded in top, right,
     * bottom, left order.
     */
    override fun setNextPadding(
        top: Double,
        right: Double,
        bottom: Double,
        left: Double,
    ) {
        mapView.setNextPadding(top, right, bottom, left)
    }

    override fun addMarkers(markers: List<MarkerEntity>) {
        mapView.addMarkers(markers)
    }

    /**
     * Both lists are handed to mapView in one call, so it receives the sources together with the
     * layers.
     */
    override fun addSourcesAndLayers(
        sources: List<MapDataSource>,
        layers: List<Layer>,
    ) {
        mapView.addSourcesAndLayers(sources, layers)
    }

    override fun removeMapCommonEventsListener() {
        mapView.removeMapCommonEventsListener()
    }

    override fun addMapDataSource(mapDataSource: MapDataSource) {
        mapView.addMapDataSource(mapDataSource)
    }

    override fun addCluster(cluster: Cluster) {
        mapView.addCluster(cluster)
    }

    override fun removeCluster(id: String) {
        mapView.removeCluster(id)
    }

    override fun removeClusterClickListener() {
        mapView.removeClusterClickListener()
    }

    /**
     * Routed to errorDispatcher, not mapView; with MapErrorDispatcher there, a later call replaces
     * the earlier listener despite the add in the name.
     */
    override fun addOnErrorListener(onErrorListener: (MapError) -> Unit) {
        errorDispatcher.addErrorListener(onErrorListener)
    }

    override fun addLayer(layer: Layer) {
        mapView.addLayer(layer)
    }

    override fun removeLayer(layerId: String) {
        mapView.removeLayer(layerId)
    }

    override fun removeSource(sourceId: String) {
        mapView.removeSource(sourceId)
    }

    override fun setOnZoomChangedListener(listener: (Double, Double) -> Unit) {
        mapView.setOnZoomChangedListener(listener)
    }

    override fun removeZoomChangedListener() {
        mapView.removeZoomChangedListener()
    }

    override fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) {
        mapView.setMapCommonEventsListener(listener)
    }

    /**
     * duration here is a non-null Double, unlike the nullable Int taken by flyTo; both reach
     * mapView unchanged.
     */
    override fun moveMarker(
        id: String,
        location: MapLocation,
        animate: Boolean,
        duration: Double,
    ) {
        mapView.moveMarker(id, location, animate, duration)
    }

    override fun setOnMapMoveListener(onMapMoveListener: (MapLocation, Double, MapBounds) -> Unit) {
        mapView.setOnMapMoveListener(onMapMoveListener)
    }

    /**
     * Passes the location straight to mapView; locationEventBus is not touched here, so its value
     * and subscribers are unaffected by this call.
     */
    override fun setCurrentLocation(mapLocation: MapLocation) {
        mapView.setCurrentLocation(mapLocation)
    }

    /**
     * Lifecycle calls are forwarded one to one with no checks added here, so the order rules for
     * onCreate, onResume, onPause and onDestroy are those of mapView.
     */
    override fun onCreate(onMapReady: () -> Unit) {
        mapView.onCreate(onMapReady)
    }

    override fun setOnClusterClickListener(onCLickListener: (MapLocation) -> Unit) {
        mapView.setOnClusterClickListener(onCLickListener)
    }

    override fun onResume() {
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
    }

    override fun onDestroy() {
        mapView.onDestroy()
    }

    /**
     * Устанавливает объект source, обеспечивающий локацию.
     *
     * @param source Новый источник локации.
     */
    override fun setLocationSource(source: LocationSource) {
        // The error listener is attached first because the bus may activate the source at once
        // when it has subscribers, so errors raised during that activation already reach
        // errorDispatcher.
        source.setMapErrorListener(errorDispatcher::reportError)
        locationEventBus.setLocationSource(source)
        // reset runs after every swap, even when the bus has no subscribers and the new source
        // stays inactive.
        myLocationMarker.reset()
    }

    /**
     * Устанавливает объект source, обеспечивающий ориентацию.
     *
     * @param source Новый источник ориентации.
     */
    override fun setOrientationSource(source: OrientationSource) {
        // Unlike setLocationSource, no error listener is attached to the source and
        // myLocationMarker is not reset; only the orientation bus changes.
        orientationEventBus.setOrientationSource(source)
    }

    override fun setCurrentLocationHidden(isHidden: Boolean) {
        mapView.setCurrentLocationHidden(isHidden)
    }

    /**
     * The marker colour is exchanged as a hex string; this getter returns mapView's value without
     * parsing it.
     */
    override fun getCurrentLocationMarkerColor(): String {
        return mapView.getCurrentLocationMarkerColor()
    }

    override fun setCurrentLocationMarkerColor(hex: String) {
        mapView.setCurrentLocationMarkerColor(hex)
    }
}
