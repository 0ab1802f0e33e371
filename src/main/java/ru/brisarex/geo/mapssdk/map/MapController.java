/*
 * Public map API of the SDK covering content such as markers, clusters, layers and sources, as
 * well as style, camera, gestures, listeners, current location display and lifecycle hooks. Beyond
 * MapViewDelegate's map operations, it takes location and orientation sources and error listeners.
 * It offers no bearing or location following, no event subscription and no map click listener
 * removal. Screen and map coordinate conversions deliver their results through callbacks rather
 * than return values. Camera getters return boxed Double values.
 */
package ru.brisarex.geo.mapssdk.map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import java.util.List;

import ru.brisarex.geo.data.Cluster;
import ru.brisarex.geo.data.LatLon;
import ru.brisarex.geo.data.LocationSource;
import ru.brisarex.geo.data.MapBounds;
import ru.brisarex.geo.data.MapCameraOptions;
import ru.brisarex.geo.data.MapCommonEvent;
import ru.brisarex.geo.data.MapError;
import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.MapStyle;
import ru.brisarex.geo.data.MarkerEntity;
import ru.brisarex.geo.data.OrientationSource;
import ru.brisarex.geo.data.ScreenLocation;
import ru.brisarex.geo.data.layers.Layer;
import ru.brisarex.geo.data.layers.MapDataSource;

public interface MapController {
    void addCluster(Cluster cluster);

    void addLayer(Layer layer);

    void addMapDataSource(MapDataSource mapDataSource);

    void addMarker(MarkerEntity markerEntity);

    void addMarkers(List<MarkerEntity> markers);

    void addOnErrorListener(Function1<? super MapError, Unit> onErrorListener);

    /**
     * Takes sources and layers as two lists in one call, where addMapDataSource and addLayer take
     * one item each.
     */
    void addSourcesAndLayers(List<? extends MapDataSource> sources, List<? extends Layer> layers);

    void changeStyle(MapStyle mapStyle);

    void enableDragPan(boolean enabled);

    void enableZoomRotate(boolean enabled);

    /**
     * The bounds come as two corners, north-west and south-east, rather than as a MapBounds.
     */
    void fitBounds(LatLon northWest, LatLon southEast, boolean animate);

    /**
     * duration is a boxed Integer, so a caller may pass null for it.
     */
    void flyTo(LatLon latLon, boolean animate, Integer duration, MapCameraOptions mapCameraOptions);

    Double getBearing();

    LatLon getCenterCoordinates();

    /**
     * Converts a screen point to a map location. onResult receives the requested screen point
     * together with the result, so one callback can tell several requests apart.
     */
    void getCoordinates(ScreenLocation screenLocation, Function2<? super ScreenLocation, ? super MapLocation, Unit> onResult);

    String getCurrentLocationMarkerColor();

    MapBounds getMapBounds();

    /**
     * Named getScale here; MapViewDelegate names its scale getter getMapScale.
     */
    Double getScale();

    /**
     * Map-to-screen counterpart of getCoordinates, which also echoes the input LatLon to onResult.
     */
    void getScreenCoordinates(LatLon latLon, Function2<? super LatLon, ? super ScreenLocation, Unit> onResult);

    Double getZoom();

    void hidePopUp(String markerId);

    /**
     * Moves a marker by id; duration here is a double, while flyTo takes an Integer.
     */
    void moveMarker(String id, MapLocation mapLocation, boolean animate, double duration);

    /**
     * Readiness is reported through onMapReady rather than a return value.
     */
    void onCreate(Function0<Unit> onMapReady);

    void onDestroy();

    void onPause();

    void onResume();

    void removeAllMarkers();

    void removeCluster(String id);

    void removeClusterClickListener();

    void removeLayer(String layerId);

    void removeMapCommonEventsListener();

    void removeMarker(String id);

    void removeMarkerClickListener();

    void removeOnMapMoveListener();

    void removeSource(String sourceId);

    void removeZoomChangedListener();

    void setBearing(float bearing, boolean animate);

    void setCenter(MapLocation mapLocation, boolean animate);

    void setCenterWithZoom(MapLocation mapLocation, float zoom, boolean animate);

    void setCurrentLocation(MapLocation mapLocation);

    void setCurrentLocationHidden(boolean hidden);

    /**
     * Takes the color as a hex string, the same String type that getCurrentLocationMarkerColor
     * returns.
     */
    void setCurrentLocationMarkerColor(String hex);

    void setDriveMode(boolean enabled);

    void setLocationSource(LocationSource locationSource);

    void setMapCommonEventsListener(Function1<? super MapCommonEvent, Unit> listener);

    /**
     * Zoom limits are floats, while getZoom returns a Double.
     */
    void setMinMaxZoom(float min, float max);

    /**
     * Unlike setPadding, it takes no animate flag.
     */
    void setNextPadding(double top, double right, double bottom, double left);

    void setOnClusterClickListener(Function1<? super MapLocation, Unit> onClickListener);

    void setOnMapClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> onClickListener);

    void setOnMapLongClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> onClickListener);

    /**
     * The move listener receives the map location, a Double and the MapBounds in one call.
     */
    void setOnMapMoveListener(Function3<? super MapLocation, ? super Double, ? super MapBounds, Unit> onMapMoveListener);

    void setOnMarkerClickListener(Function2<? super String, ? super MapLocation, Unit> onClickListener);

    /**
     * The zoom listener receives two Double values per change.
     */
    void setOnZoomChangedListener(Function2<? super Double, ? super Double, Unit> listener);

    void setOrientationSource(OrientationSource orientationSource);

    void setPadding(double top, double right, double bottom, double left, boolean animate);

    void setZoom(float zoom, boolean animate);

    void showPopUp(String markerId, String content);

    /**
     * zoomIn and zoomOut take a step delta, while setZoom takes the target zoom.
     */
    void zoomIn(float delta, boolean animate);

    void zoomOut(float delta, boolean animate);
}
