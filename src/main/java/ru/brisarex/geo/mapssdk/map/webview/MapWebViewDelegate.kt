/*
 * Implements the map view as a WebView that turns most map operations into JS commands sent with
 * runJsCommand, and turns events from webViewEventBus into cached state and listener callbacks.
 * Image and data conversions that may fail go through asyncRunner, whose third lambda reports the
 * failure to errorDispatcher and logger. Sources, layers and clusters added one at a time are also
 * kept in lists, and onMapEvent sends them again on a MapReadyEvent once ResourcesLoadedEvent has
 * been seen. The latest move, zoom and rotate events are kept in lastEventsHolder to answer the
 * getters. Callers' listeners are wrapped and stored under a ListenerKey, so each kind has at most
 * one. onCreate must run before touch handling, since it creates the gesture detector and
 * subscribes onMapEvent.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import ru.brisarex.geo.data.BitmapSrc
import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.InternalMapError
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapEventType
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.data.PresetSrc
import ru.brisarex.geo.data.ResourceSrc
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.layers.CircleSource
import ru.brisarex.geo.data.layers.GeojsonSource
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PolylineSource
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.async.AsyncRunner
import ru.brisarex.geo.mapssdk.eventbus.BaseEventBus
import ru.brisarex.geo.mapssdk.error.MapErrorHandler
import ru.brisarex.geo.mapssdk.logger.Logger
import ru.brisarex.geo.mapssdk.map.event.ClusterClickEvent
import ru.brisarex.geo.mapssdk.map.event.MapClickEvent
import ru.brisarex.geo.mapssdk.map.event.MapErrorEvent
import ru.brisarex.geo.mapssdk.map.event.MapIdleEvent
import ru.brisarex.geo.mapssdk.map.event.MapInitEvent
import ru.brisarex.geo.mapssdk.map.event.MapLongClickEvent
import ru.brisarex.geo.mapssdk.map.event.MapMoveEvent
import ru.brisarex.geo.mapssdk.map.event.MapReadyEvent
import ru.brisarex.geo.mapssdk.map.event.MapRotateEvent
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.MapZoomEvent
import ru.brisarex.geo.mapssdk.map.event.MarkerClickEvent
import ru.brisarex.geo.mapssdk.map.event.MoveEndEvent
import ru.brisarex.geo.mapssdk.map.event.MoveStartEvent
import ru.brisarex.geo.mapssdk.map.event.ResourcesLoadedEvent
import ru.brisarex.geo.mapssdk.map.event.RotateEndEvent
import ru.brisarex.geo.mapssdk.map.event.RotateStartEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomEndEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomStartEvent
import ru.brisarex.geo.mapssdk.map.webview.js.AddClusterCommand
import ru.brisarex.geo.mapssdk.map.webview.js.AddGeojsonSourceCommand
import ru.brisarex.geo.mapssdk.map.webview.js.AddLayerCommand
import ru.brisarex.geo.mapssdk.map.webview.js.AddMarkerCommand
import ru.brisarex.geo.mapssdk.map.webview.js.AddPolylineSourceCommand
import ru.brisarex.geo.mapssdk.map.webview.js.AddSourcesAndLayersCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ChangeStyleCommand
import ru.brisarex.geo.mapssdk.map.webview.js.CircleSourceCommand
import ru.brisarex.geo.mapssdk.map.webview.js.CurrentLocationMarkerScript
import ru.brisarex.geo.mapssdk.map.webview.js.EnableDragPanCommand
import ru.brisarex.geo.mapssdk.map.webview.js.EnableZoomRotateCommand
import ru.brisarex.geo.mapssdk.map.webview.js.FitBoundsCommand
import ru.brisarex.geo.mapssdk.map.webview.js.FlyToCommand
import ru.brisarex.geo.mapssdk.map.webview.js.FollowBearingCommand
import ru.brisarex.geo.mapssdk.map.webview.js.FollowLocationCommand
import ru.brisarex.geo.mapssdk.map.webview.js.GetCoordinatesCommand
import ru.brisarex.geo.mapssdk.map.webview.js.GetScreenCoordinatesCommand
import ru.brisarex.geo.mapssdk.map.webview.js.HidePopUpCommand
import ru.brisarex.geo.mapssdk.map.webview.js.LongClickCommand
import ru.brisarex.geo.mapssdk.map.webview.js.MoveMarkerCommand
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveAllMarkersCommand
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveClusterCommand
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveLayerCommand
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveMarkerCommand
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveSourceCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetBearingCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetCurrentLocationCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetCurrentLocationHiddenCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetDriveModeCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetMinMaxZoomCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetNextPaddingCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetPaddingCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoomCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ShowPopUpCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomInCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOutCommand
import ru.brisarex.geo.mapssdk.map.webview.utils.MarkersJsonConverter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.ByteArrayBase64Converter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageConverter

/**
 * This view is only built through this constructor with injected collaborators, hence the
 * ViewConstructor suppression. The fields below mirror what has been sent to the page, so getters
 * can answer locally and repeated commands can be skipped.
 */
@SuppressLint("ViewConstructor")
internal class MapWebViewDelegate(
    context: Context,
    attrs: AttributeSet,
    override val webViewEventBus: BaseEventBus<MapViewEvent>,
    private val asyncRunner: AsyncRunner,
    private val imageConverter: MarkerImageConverter,
    private val errorDispatcher: MapErrorHandler,
    private val propertiesMapAdapter: PropertiesMapAdapter,
    private val sourcesAndLayersAdapter: SourcesAndLayersAdapter,
    private val logger: Logger,
) : BaseWebView(context, attrs),
    MapViewDelegate {

    /**
     * Set once ResourcesLoadedEvent arrives and never reset; onMapEvent replays stored sources,
     * layers and clusters on MapReadyEvent only while this is true.
     */
    private var allResourcesLoaded = false
    /**
     * Last location sent with SetCurrentLocationCommand; setCurrentLocation compares against it to
     * skip resending an equal location.
     */
    private var currentLocation: MapLocation? = null
    /**
     * Created in onCreate. onTouchEvent reads it, so a touch that arrives before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var detector: GestureDetectorCompat
    /**
     * Both follow flags start false and are compared in followBearing and followLocation, so a
     * command goes out only when the requested value differs. A first call with false sends
     * nothing.
     */
    private var isFollowBearing = false
    private var isFollowLocation = false
    /**
     * Becomes true in setMyPositionIcon and is never set back to false here;
     * setCurrentLocationHidden does not change it.
     */
    private var myPositionVisible = false
    /**
     * These flags record the last value requested through enableZoomRotate and enableDragPan, not
     * a state read back from the page.
     */
    private var _isZoomRotateEnabled: Boolean = true
    private var _isDragPanEnabled: Boolean = true

    /**
     * Kept so onMapEvent can resend them after MapReadyEvent. Only addMapDataSource and addLayer
     * add to these lists; addSourcesAndLayers does not.
     */
    private val mapDataSources: MutableList<MapDataSource> = mutableListOf()
    private val mapLayers: MutableList<Layer> = mutableListOf()
    /**
     * Lazy, so the converter is created on first use. It is used both inside the asyncRunner work
     * lambda and directly in addMapDataSourceToMap.
     */
    private val byteArrayToBase64Converter: ByteArrayBase64Converter by lazy {
        ByteArrayBase64Converter()
    }
    private val markersToJsonConverter: MarkersJsonConverter by lazy {
        MarkersJsonConverter()
    }
    /**
     * Filled by addCluster. The list is resent on MapReadyEvent and lets removeCluster find which
     * marker ids to drop from schemeHandler.
     */
    private val clusters: MutableList<Cluster> = mutableListOf()

    /**
     * onMapEvent replaces this with copies rather than mutating it. The getters read from it and
     * return null, except for zoom, until the matching event has arrived.
     */
    private var lastEventsHolder = LastMapEventsHolder()

    /**
     * Starts from the configured style. changeStyle compares against it, so reselecting the
     * current style sends nothing.
     */
    private var currentStyle: MapStyle = mapGlobalConfig.startOptions.style
    /**
     * Returned by getZoom until the first MapZoomEvent is seen.
     */
    private val startZoomLvl: Double = mapGlobalConfig.startOptions.zoomLevel

    /**
     * Parses the JSON strings handed back by coordinate queries; it is created only when the first
     * query result arrives.
     */
    private val jsResultsConverter: JsResultsConverter by lazy { JsResultsConverter() }

    /**
     * Colour passed to CurrentLocationMarkerScript. It changes only through
     * setCurrentLocationBaseColorHex, which ignores equal values.
     */
    private var currentLocationBaseColorHex = "#2688EB"

    /**
     * Holds the wrapper lambda actually subscribed on the bus for each listener kind, so
     * removeListener can later unsubscribe that exact instance.
     */
    private val externalListeners: MutableMap<ListenerKey, (MapViewEvent) -> Unit> =
        mutableMapOf()

    /**
     * One key per listener kind. Because externalListeners is keyed by these singleton objects,
     * each kind holds at most one subscribed wrapper at a time.
     */
    sealed class ListenerKey {
        object MarkerClickKey : ListenerKey()
        object MapClickKey : ListenerKey()
        object MapLongClickKey : ListenerKey()
        object MapMoveKey : ListenerKey()
        object ClusterClickKey : ListenerKey()
        object CommonEventsKey : ListenerKey()
        object ZoomChangedKey : ListenerKey()
    }

    /**
     * Order: initialise with the ready callback, allow long clicks, subscribe onMapEvent, then
     * build the detector. Long presses are forwarded as LongClickCommand, and onTouchEvent is
     * overridden without performClick, hence the accessibility suppression.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(onMapReady: () -> Unit) {
        initialize(onMapReady)
        isLongClickable = true
        // Subscribed directly on the bus and not stored in externalListeners, so no
        // remove*Listener method detaches it.
        webViewEventBus.subscribe(::onMapEvent)
        // Touch coordinates are in pixels and are divided by density before being sent. With a
        // density of 2.5, a press at x = 500 px becomes 200.0.
        val density = context.resources.displayMetrics.density
        detector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                runJsCommand(
                    LongClickCommand(
                        ScreenLocation(
                            e.x.toDouble() / density,
                            e.y.toDouble() / density
                        )
                    )
                )
            }
        })
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Pending asyncRunner work is cancelled before the base class tears the view down.
     */
    override fun onDestroy() {
        asyncRunner.cancel()
        super.onDestroy()
    }

    /**
     * Events the detector reports as handled stop here. All others fall through to the WebView's
     * own handling, so normal page interaction keeps working.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (detector.onTouchEvent(event)) {
            return true
        } else {
            return super.onTouchEvent(event)
        }
    }

    /**
     * In the work lambda, both lists are adapted to strings, UTF-8 encoded and then
     * Base64-encoded, and the results are sent together in one AddSourcesAndLayersCommand. Nothing
     * is stored in mapDataSources or mapLayers, so these are not resent on MapReadyEvent.
     */
    override fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) {
        asyncRunner.execute(
            {
                val convertedSources = sourcesAndLayersAdapter.adapt(sources)
                val convertedLayers = sourcesAndLayersAdapter.adapt(layers)

                val encodedSources = byteArrayToBase64Converter.encode(convertedSources.encodeToByteArray())
                val encodedLayers = byteArrayToBase64Converter.encode(convertedLayers.encodeToByteArray())
                AddSourcesAndLayersAsyncResult(
                    sources = encodedSources,
                    layers = encodedLayers
                )
            },
            { result ->
                runJsCommand(
                    AddSourcesAndLayersCommand(
                        sources = result.sources,
                        layers = result.layers
                    )
                )
            },
            {
                // Any failure while adapting or encoding either list is wrapped in
                // InternalMapError and reported, then logged.
                errorDispatcher.reportError(InternalMapError(it))
                logger.log("MapWebViewDelegate: failed to add list of sources and layers")
            }
        )
    }

    /**
     * Stores the source before sending it, so it also becomes part of the replay on the next
     * MapReadyEvent.
     */
    override fun addMapDataSource(mapDataSource: MapDataSource) {
        mapDataSources.add(mapDataSource)
        addMapDataSourceToMap(mapDataSource)
    }

    override fun addLayer(layer: Layer) {
        mapLayers.add(layer)
        addLayerToMap(layer)
    }

    /**
     * Removes every stored source with this id, duplicates included, before telling the page. The
     * when must cover every MapDataSource subtype, so adding a new subtype needs a branch here.
     */
    override fun removeSource(sourceId: String) {
        mapDataSources.removeAll {
            when (it) {
                is GeojsonSource -> it.id == sourceId
                is PolylineSource -> it.id == sourceId
                is CircleSource -> it.id == sourceId
            }
        }
        runJsCommand(RemoveSourceCommand(sourceId))
    }

    override fun removeLayer(layerId: String) {
        // Drops all stored layers with this id so they are not replayed. The command is sent even
        // if none were stored.
        mapLayers.removeAll { it.layerId == layerId }
        runJsCommand(RemoveLayerCommand(layerId))
    }

    /**
     * Never null in practice, because it falls back to startZoomLvl before any MapZoomEvent.
     * Scale, bearing, center and bounds have no fallback and stay null until their events arrive.
     */
    override fun getZoom(): Double? = lastEventsHolder.zoomEvent?.zoom ?: startZoomLvl
    override fun getMapScale(): Double? = lastEventsHolder.zoomEvent?.scale
    override fun getBearing(): Double? = lastEventsHolder.rotateEvent?.bearing
    override fun getCenterCoordinates(): LatLon? = lastEventsHolder.moveEvent?.let {
        LatLon(
            latitude = it.latitude,
            longitude = it.longitude
        )
    }
    override fun getMapBounds(): MapBounds? = lastEventsHolder.moveEvent?.bounds
    override fun getCurrentLocationMarkerColor(): String = currentLocationBaseColorHex
    /**
     * These report the last requested value, not a confirmation from the page.
     */
    override fun isDragPanEnabled(): Boolean = _isDragPanEnabled
    override fun isZoomRotateEnabled(): Boolean = _isZoomRotateEnabled
    override fun isMyPositionVisible(): Boolean = myPositionVisible

    /**
     * Each marker starts its own asynchronous conversion, so one failing image only reports its
     * own error.
     */
    override fun addMarkers(markers: List<MarkerEntity>) {
        markers.forEach { addMarker(it) }
    }

    /**
     * Picks the private overload by image source type. All three overloads then follow the same
     * convert, register, send path.
     */
    override fun addMarker(marker: MarkerEntity) {
        when (val source = marker.imageSrc) {
            is BitmapSrc -> addMarker(marker.id, marker.coordinates, source.bitmap, marker.alignment)
            is ResourceSrc -> addMarker(marker.id, marker.coordinates, source.resId, marker.alignment)
            is PresetSrc -> addMarker(marker.id, marker.coordinates, source.image, marker.alignment)
        }
    }

    /**
     * Resource variant: the work lambda converts resId into a marker image. On success,
     * schemeHandler.addMarker registers the id with the image key and returns the markerId used in
     * AddMarkerCommand. Markers are not kept in a list here, so they are not replayed on
     * MapReadyEvent.
     */
    private fun addMarker(
        id: String,
        location: MapLocation,
        resId: Int,
        imageAlignment: ImageAlignment
    ) {
        asyncRunner.execute(
            {
                imageConverter.convert(source = resId, id = id, imageAlignment = imageAlignment)
            },
            {
                // The id placed in the command is the one schemeHandler.addMarker returns, not the
                // caller's id passed in directly.
                schemeHandler.addMarker(id = id, imageKey = it.imageKey).let { markerId ->
                    runJsCommand(
                        AddMarkerCommand(
                            location = location,
                            image = it,
                            markerId = markerId
                        )
                    )
                }
            },
            {
                errorDispatcher.reportError(InternalMapError(it))
                // The log names the resource id so the failing asset can be identified.
                logger.log("MapWebViewDelegate: failed to load asset $resId")
            }
        )
    }

    /**
     * Bitmap variant; the flow matches the resource variant, and only the conversion input and the
     * log text differ.
     */
    private fun addMarker(id: String, location: MapLocation, bitmap: Bitmap, alignment: ImageAlignment) {
        asyncRunner.execute(
            { imageConverter.convert(source = bitmap, id = id, imageAlignment = alignment) },
            {
                schemeHandler.addMarker(id = id, imageKey = it.imageKey).let { markerId ->
                    runJsCommand(
                        AddMarkerCommand(
                            location = location,
                            image = it,
                            markerId = markerId
                        )
                    )
                }
            },
            {
                errorDispatcher.reportError(InternalMapError(it))
                logger.log("MapWebViewDelegate: failed to load bitmap")
            }
        )
    }

    /**
     * Preset variant; on failure the log names the preset through markerImage.name.
     */
    private fun addMarker(id: String, location: MapLocation, markerImage: MarkerImage, alignment: ImageAlignment) {
        asyncRunner.execute(
            { imageConverter.convert(source = markerImage, id = id, imageAlignment = alignment) },
            {
                schemeHandler.addMarker(id = id, imageKey = it.imageKey).let { markerId ->
                    runJsCommand(
                        AddMarkerCommand(
                            location = location,
                            image = it,
                            markerId = markerId
                        )
                    )
                }
            },
            {
                errorDispatcher.reportError(InternalMapError(it))
                logger.log("MapWebViewDelegate: failed to load asset ${markerImage.name}")
            }
        )
    }

    /**
     * Stored before sending, so removeCluster can find its markers and MapReadyEvent can replay
     * it.
     */
    override fun addCluster(cluster: Cluster) {
        clusters.add(cluster)
        addClusterToMap(cluster)
    }

    /**
     * The work lambda turns cluster.markers into a data string using schemeHandler. The success
     * lambda sends that string with the cluster's id, radius and colours, and failures are
     * reported as InternalMapError.
     */
    private fun addClusterToMap(cluster: Cluster) {
        asyncRunner.execute(
            { markersToJsonConverter.convert(cluster.markers, schemeHandler) },
            {
                runJsCommand(
                    AddClusterCommand(
                        markersData = it,
                        id = cluster.id,
                        radiusOfAreaForGathering = cluster.radius,
                        clusterTextColor = cluster.textColor,
                        clusterColor = cluster.backgroundColor
                    )
                )
            },
            {
                errorDispatcher.reportError(InternalMapError(it))
                logger.log("MapWebViewDelegate: failed to add cluster")
            }
        )
    }

    override fun zoomIn(value: Float, animate: Boolean) {
        runJsCommand(ZoomInCommand(value, animate))
    }

    override fun zoomOut(value: Float, animate: Boolean) {
        runJsCommand(ZoomOutCommand(value, animate))
    }

    override fun fitBounds(
        northWest: LatLon,
        southEast: LatLon,
        animate: Boolean
    ) {
        runJsCommand(FitBoundsCommand(northWest, southEast, animate))
    }

    override fun setBearing(bearing: Float, animate: Boolean) {
        runJsCommand(SetBearingCommand(bearing, animate))
    }

    override fun setZoom(zoom: Float, animate: Boolean) {
        runJsCommand(SetZoomCommand(zoom, animate))
    }

    /**
     * Skips the command when the style equals currentStyle. The field is updated before sending.
     */
    override fun changeStyle(style: MapStyle) {
        if (style != currentStyle) {
            currentStyle = style
            runJsCommand(ChangeStyleCommand(style))
        }
    }

    /**
     * Always sends the marker script, even on repeated calls. The flag only feeds
     * isMyPositionVisible.
     */
    override fun setMyPositionIcon() {
        myPositionVisible = true
        runJsCommand(CurrentLocationMarkerScript(currentLocationBaseColorHex))
    }

    /**
     * Equal locations are dropped, so two identical fixes in a row produce one command.
     */
    override fun setCurrentLocation(mapLocation: MapLocation) {
        if (currentLocation == mapLocation) return

        currentLocation = mapLocation
        runJsCommand(SetCurrentLocationCommand(mapLocation))
    }

    /**
     * The flag is updated before sending, and only when the value actually changes; followBearing
     * works the same way.
     */
    override fun followLocation(isFollowLocation: Boolean) {
        if (this.isFollowLocation != isFollowLocation) {
            this.isFollowLocation = isFollowLocation
            runJsCommand(FollowLocationCommand(isFollowLocation))
        }
    }

    /**
     * Sent every time without any local state, so hiding does not affect isMyPositionVisible.
     */
    override fun setCurrentLocationHidden(hidden: Boolean) {
        runJsCommand(SetCurrentLocationHiddenCommand(hidden))
    }

    override fun followBearing(isFollowBearing: Boolean) {
        if (this.isFollowBearing != isFollowBearing) {
            this.isFollowBearing = isFollowBearing
            runJsCommand(FollowBearingCommand(isFollowBearing))
        }
    }

    /**
     * Replaces any previous click listener: the old wrapper is unsubscribed first, then the new
     * one is subscribed and stored under MapClickKey. The wrapper ignores every other event type.
     */
    override fun setOnMapClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {
        removeMapClickListener()

        val listener: (MapViewEvent) -> Unit = { mapEvent ->
            if (mapEvent is MapClickEvent) {
                onCLickListener.invoke(
                    MapLocation(
                        latitude = mapEvent.latitude,
                        longitude = mapEvent.longitude
                    ),
                    mapEvent.screenLocation
                )
            }
        }
        subscribe(listener)
        externalListeners[ListenerKey.MapClickKey] = listener
    }

    /**
     * Same replacement pattern as the click listener, applied to MapLongClickEvent under
     * MapLongClickKey.
     */
    override fun setOnMapLongClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {
        removeMapLongClickListener()

        val listener: (MapViewEvent) -> Unit = { mapEvent ->
            if (mapEvent is MapLongClickEvent) {
                onCLickListener.invoke(
                    MapLocation(
                        latitude = mapEvent.latitude,
                        longitude = mapEvent.longitude
                    ),
                    mapEvent.screenLocation
                )
            }
        }
        subscribe(listener)
        externalListeners[ListenerKey.MapLongClickKey] = listener
    }

    override fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) {
        // Removes the previous listener; the new one is stored under CommonEventsKey for
        // removeMapCommonEventsListener. Init, resource, ready, idle and error events are not forwarded.
        removeMapCommonEventsListener()
        // Builds one MapCommonEvent for each forwarded event. Fields that do not apply to the
        // event's type are null.
        val internalListener: (MapViewEvent) -> Unit = { mapEvent ->
            if (mapEvent !is MapInitEvent
                && mapEvent !is ResourcesLoadedEvent
                && mapEvent !is MapReadyEvent
                && mapEvent !is MapIdleEvent
                && mapEvent !is MapErrorEvent
            ) {
                val userAction = mapEvent.isUserAction()
                // Branches are tried from top to bottom, so the start and end checks come before
                // the general move, rotate and zoom checks, and the first match wins. Any
                // unmatched event becomes MapEventType.None.
                val eventType = when {
                    mapEvent is MoveStartEvent -> MapEventType.MoveStart
                    mapEvent is MoveEndEvent -> MapEventType.MoveEnd
                    mapEvent is MapMoveEvent -> MapEventType.Move
                    mapEvent is ClusterClickEvent -> MapEventType.OnClusterClicked
                    mapEvent is MapClickEvent -> MapEventType.OnMapClicked
                    mapEvent is MapLongClickEvent -> MapEventType.OnMapLongClicked
                    mapEvent is MarkerClickEvent -> MapEventType.OnMarkerClicked
                    mapEvent is RotateStartEvent -> MapEventType.RotateStart
                    mapEvent is RotateEndEvent -> MapEventType.RotateEnd
                    mapEvent is MapRotateEvent -> MapEventType.Rotate
                    mapEvent is ZoomStartEvent -> MapEventType.ZoomStart
                    mapEvent is ZoomEndEvent -> MapEventType.ZoomEnd
                    mapEvent is MapZoomEvent -> MapEventType.Zoom
                    else -> MapEventType.None
                }
                // Each value comes from a safe cast, so it is null unless the event has that type.
                // For example, a map click fills mapLocation and screenLocation from the click.
                val zoom = (mapEvent as? MapZoomEvent)?.zoom
                val bearing = (mapEvent as? MapRotateEvent)?.bearing
                // Click and long click both carry a latitude and longitude pair, which is turned
                // into a LatLon; every other event gives null.
                val mapLocation = when (mapEvent) {
                    is MapClickEvent -> mapEvent.latitude to
                            mapEvent.longitude

                    is MapLongClickEvent -> mapEvent.latitude to
                            mapEvent.longitude
                    else -> null
                }?.let {
                    LatLon(
                        latitude = it.first,
                        longitude = it.second
                    )
                }
                val bounds = (mapEvent as? MapMoveEvent)?.bounds
                val markerId = (mapEvent as? MarkerClickEvent)?.markerId
                // Tries the click cast first and then the long-click cast; the result is null for
                // any other event.
                val screenLocation = ((mapEvent as? MapClickEvent)?.screenLocation
                    ?: (mapEvent as? MapLongClickEvent)?.screenLocation)
                val scale = (mapEvent as? MapZoomEvent)?.scale

                listener.invoke(
                    MapCommonEvent(
                        userAction,
                        eventType,
                        zoom,
                        bearing,
                        mapLocation,
                        bounds,
                        markerId,
                        screenLocation,
                        scale
                    )
                )
            }
        }
        subscribe(internalListener)
        externalListeners[ListenerKey.CommonEventsKey] = internalListener
    }

    /**
     * Cluster clicks report only the clicked position, using the same replacement pattern under
     * ClusterClickKey.
     */
    override fun setOnClusterClickListener(onCLickListener: (MapLocation) -> Unit) {
        removeClusterClickListener()

        val listener: (MapViewEvent) -> Unit = { mapEvent ->
            if (mapEvent is ClusterClickEvent) {
                onCLickListener.invoke(MapLocation(mapEvent.latitude, mapEvent.longitude))
            }
        }
        subscribe(listener)
        externalListeners[ListenerKey.ClusterClickKey] = listener
    }

    /**
     * Passes the marker id from the event together with its position.
     */
    override fun setOnMarkerClickListener(onCLickListener: (String, MapLocation) -> Unit) {
        removeMarkerClickListener()

        val listener: (MapViewEvent) -> Unit = { mapEvent ->
            if (mapEvent is MarkerClickEvent) {
                onCLickListener.invoke(mapEvent.markerId, MapLocation(mapEvent.latitude, mapEvent.longitude))
            }
        }
        subscribe(listener)
        externalListeners[ListenerKey.MarkerClickKey] = listener
    }

    override fun removeOnMapMoveListener() {
        removeListener(ListenerKey.MapMoveKey)
    }

    /**
     * Replaces any previous move listener, then reports center, zoom and bounds from each
     * MapMoveEvent.
     */
    override fun setOnMapMoveListener(onMoveListener: (MapLocation, Double, MapBounds) -> Unit) {
        removeOnMapMoveListener()
        val listener: (MapViewEvent) -> Unit = { mapEvent ->
            if (mapEvent is MapMoveEvent) {
                onMoveListener.invoke(
                    MapLocation(mapEvent.latitude, mapEvent.longitude),
                    mapEvent.zoom,
                    mapEvent.bounds
                )
            }
        }
        subscribe(listener)
        externalListeners[ListenerKey.MapMoveKey] = listener
    }

    override fun removeMapClickListener() {
        removeListener(ListenerKey.MapClickKey)
    }

    override fun removeMapLongClickListener() {
        removeListener(ListenerKey.MapLongClickKey)
    }

    override fun removeClusterClickListener() {
        removeListener(ListenerKey.ClusterClickKey)
    }

    override fun removeMarkerClickListener() {
        removeListener(ListenerKey.MarkerClickKey)
    }

    override fun removeMapCommonEventsListener() {
        removeListener(ListenerKey.CommonEventsKey)
    }

    /**
     * Unsubscribes the exact wrapper stored for the key, then forgets it; a key with nothing
     * stored does nothing. Every set*Listener calls this first, which keeps one wrapper per key.
     */
    private fun removeListener(key: ListenerKey) {
        val listener = externalListeners[key]
        if (listener != null) unsubscribe(listener)
        externalListeners.remove(key)
    }

    /**
     * The result comes back through the command's onResult as a string. If parseScreenLocation
     * returns null, the caller's callback is never invoked. The queried latLon is passed back
     * alongside the screen point.
     */
    override fun getScreenCoordinates(latLon: LatLon, onResult: (LatLon, ScreenLocation) -> Unit) {
        runJsCommand(
            GetScreenCoordinatesCommand(
                latLon = latLon,
                onResult = { jsonRes ->
                    val res = jsResultsConverter.parseScreenLocation(jsonRes)
                    if (res != null) {
                        onResult.invoke(
                            latLon,
                            ScreenLocation(
                                x = res.x,
                                y = res.y
                            )
                        )
                    }
                }
            )
        )
    }

    /**
     * The reverse of getScreenCoordinates: an unparsable result drops the callback silently, and
     * the queried point is returned together with the MapLocation.
     */
    override fun getCoordinates(point: ScreenLocation, onResult: (ScreenLocation, MapLocation) -> Unit) {
        runJsCommand(
            GetCoordinatesCommand(
                point = point,
                onResult = { jsonRes ->
                    val res = jsResultsConverter.parseCoordinates(jsonRes)
                    if (res != null) {
                        onResult.invoke(
                            point,
                            MapLocation(
                                latitude = res.latitude,
                                longitude = res.longitude
                            )
                        )
                    }
                }
            )
        )
    }

    override fun setNextPadding(top: Double, right: Double, bottom: Double, left: Double) {
        runJsCommand(SetNextPaddingCommand(top, right, bottom, left))
    }

    override fun setPadding(
        top: Double,
        right: Double,
        bottom: Double,
        left: Double,
        animate: Boolean
    ) {
        runJsCommand(SetPaddingCommand(top, right, bottom, left, animate))
    }

    override fun moveMarker(id: String, location: MapLocation, animate: Boolean, time: Double) {
        runJsCommand(MoveMarkerCommand(id, location, animate, time))
    }

    override fun setMinMaxZoom(min: Float, max: Float) {
        runJsCommand(SetMinMaxZoomCommand(min, max))
    }

    override fun showPopUp(markerId: String, content: String) {
        runJsCommand(ShowPopUpCommand(markerId, content))
    }

    override fun hidePopUp(markerId: String) {
        runJsCommand(HidePopUpCommand(markerId))
    }

    /**
     * Fires only on ZoomEndEvent, giving the final zoom and scale; other zoom events are ignored.
     */
    override fun setOnZoomChangedListener(listener: (Double, Double) -> Unit) {
        removeZoomChangedListener()
        val propertyListener: (MapViewEvent) -> Unit = { mapEvent ->
            if (mapEvent is ZoomEndEvent) {
                listener.invoke(
                    mapEvent.zoom,
                    mapEvent.scale
                )
            }
        }
        subscribe(propertyListener)
        externalListeners[ListenerKey.ZoomChangedKey] = propertyListener
    }

    override fun removeZoomChangedListener() {
        removeListener(ListenerKey.ZoomChangedKey)
    }

    /**
     * The flag is set before sending, so isDragPanEnabled reflects the request at once;
     * enableZoomRotate does the same.
     */
    override fun enableDragPan(enabled: Boolean) {
        _isDragPanEnabled = enabled
        runJsCommand(EnableDragPanCommand(enabled))
    }

    override fun enableZoomRotate(enabled: Boolean) {
        _isZoomRotateEnabled = enabled
        runJsCommand(EnableZoomRotateCommand(enabled))
    }

    override fun setDriveMode(enabled: Boolean) {
        runJsCommand(SetDriveModeCommand(enabled))
    }

    override fun flyTo(latLon: LatLon, animate: Boolean, time: Int?, cameraOptions: MapCameraOptions) {
        runJsCommand(FlyToCommand(latLon, animate, cameraOptions, time))
    }

    /**
     * Reuses FlyToCommand and passes only the location's bearing in the camera options, with no
     * zoom, unlike setCenterWithZoom.
     */
    override fun setCenter(mapLocation: MapLocation, animate: Boolean) {
        runJsCommand(
            FlyToCommand(
                LatLon(
                    latitude = mapLocation.latitude,
                    longitude = mapLocation.longitude
                ),
                animate,
                MapCameraOptions(bearing = mapLocation.bearing)
            )
        )
    }

    override fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animate: Boolean) {
        runJsCommand(
            FlyToCommand(
                LatLon(
                    latitude = mapLocation.latitude,
                    longitude = mapLocation.longitude
                ),
                animate,
                MapCameraOptions(
                    bearing = mapLocation.bearing,
                    zoom = zoom
                )
            )
        )
    }

    /**
     * The page is cleared first, then the markers registered in schemeHandler.
     */
    override fun removeAllMarkers() {
        runJsCommand(RemoveAllMarkersCommand())
        schemeHandler.clearMarkers()
    }

    /**
     * Removes the marker from the page and then its registration in schemeHandler.
     */
    override fun removeMarker(id: String) {
        runJsCommand(RemoveMarkerCommand(id))
        schemeHandler.removeMarker(id)
    }

    override fun removeCluster(id: String) {
        runJsCommand(RemoveClusterCommand(id))
        // удаляем из хранилища маркеры, привязанные к удаляемому кластеру
        val clusteredElements = clusters.filter { it.id == id }
        clusteredElements.forEach { cluster ->
            cluster.markers.forEach {
                schemeHandler.removeMarker(it.id)
            }
        }
        // само хранилище кластеров
        clusters.removeAll { it.id == id }
    }

    /**
     * Delegates, so the script is resent only when the colour actually changes.
     */
    override fun setCurrentLocationMarkerColor(hex: String) {
        setCurrentLocationBaseColorHex(hex)
    }

    /**
     * Thin pass-through to the bus. Listeners added this way are not tracked in externalListeners,
     * so remove*Listener methods do not affect them.
     */
    override fun subscribe(onEvent: (MapViewEvent) -> Unit) {
        webViewEventBus.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (MapViewEvent) -> Unit) {
        webViewEventBus.unsubscribe(onEvent)
    }

    /**
     * Sends one command per source type. GeoJSON bytes are Base64-encoded as they are, polyline
     * text is UTF-8 encoded and then Base64-encoded, and a circle is sent as center, radius and
     * steps.
     */
    private fun addMapDataSourceToMap(source: MapDataSource) {
        if (source is GeojsonSource) {
            runJsCommand(
                AddGeojsonSourceCommand(
                    id = source.id,
                    data = byteArrayToBase64Converter.encode(source.geojsonData),
                    lineMetrics = source.lineMetrics
                )
            )
        } else if (source is PolylineSource) {
            runJsCommand(
                AddPolylineSourceCommand(
                    polylineData = byteArrayToBase64Converter.encode(source.polylineData.encodeToByteArray()),
                    id = source.id,
                    lineMetrics = source.lineMetrics
                )
            )
        } else if (source is CircleSource) {
            runJsCommand(
                CircleSourceCommand(
                    center = source.center,
                    radius = source.radius,
                    steps = source.steps,
                    id = source.id
                )
            )
        }
    }

    /**
     * The layer type and paint go through LayerConverter, and the converted paint is then adapted
     * by propertiesMapAdapter before sending.
     */
    private fun addLayerToMap(layer: Layer) {
        runJsCommand(
            AddLayerCommand(
                id = layer.layerId,
                source = layer.sourceId,
                type = LayerConverter.convertType(layer.type),
                paint = propertiesMapAdapter.adapt(LayerConverter.convertPaint(layer.paintProperties))
            )
        )
    }

    /**
     * Runs for every bus event. It first records the latest move, zoom or rotate event while
     * keeping the other two, then reacts to lifecycle and error events.
     */
    private fun onMapEvent(event: MapViewEvent) {
        lastEventsHolder = when (event) {
            is MapMoveEvent -> lastEventsHolder.copy(move = event)
            is MapZoomEvent -> lastEventsHolder.copy(zoom = event)
            is MapRotateEvent -> lastEventsHolder.copy(rotate = event)
            else -> lastEventsHolder
        }
        // MapErrorEvent messages are forwarded to errorDispatcher as MapError.
        when (event) {
            is ResourcesLoadedEvent -> allResourcesLoaded = true
            is MapErrorEvent -> errorDispatcher.reportError(MapError(event.message))
            is MapReadyEvent -> {
                // повторно добавляем сохранённые источники, слои и кластеры, когда карта готова
                val isLayersAndSourcesNotEmpty =
                    mapLayers.isNotEmpty() || mapDataSources.isNotEmpty() || clusters.isNotEmpty()
                // Replay needs both conditions, so a MapReadyEvent that arrives before
                // ResourcesLoadedEvent resends nothing. Sources are sent before layers, which name
                // a sourceId, and clusters are sent last.
                if (allResourcesLoaded && isLayersAndSourcesNotEmpty) {
                    mapDataSources.forEach { source ->
                        addMapDataSourceToMap(source)
                    }
                    mapLayers.forEach { layer ->
                        addLayerToMap(layer)
                    }
                    clusters.forEach { cluster ->
                        addClusterToMap(cluster)
                    }
                }
            }

            else -> Unit
        }
    }

    /**
     * Compares before assigning, so repeated calls with the same hex send no script.
     */
    private fun setCurrentLocationBaseColorHex(hex: String) {
        if (currentLocationBaseColorHex != hex) {
            currentLocationBaseColorHex = hex
            runJsCommand(CurrentLocationMarkerScript(currentLocationBaseColorHex))
        }
    }

    /**
     * Immutable snapshot of the last move, zoom and rotate events. The constructor values are
     * private and exposed through read-only getters, and onMapEvent swaps in new copies.
     */
    internal data class LastMapEventsHolder(
        private val move: MapMoveEvent? = null,
        private val zoom: MapZoomEvent? = null,
        private val rotate: MapRotateEvent? = null,
    ) {

        val moveEvent: MapMoveEvent? get() = move
        val zoomEvent: MapZoomEvent? get() = zoom
        val rotateEvent: MapRotateEvent? get() = rotate
    }
}
