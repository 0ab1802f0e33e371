/*
 * View-level map contract that the compass modes drive through followBearing and setBearing. It
 * repeats most of MapController's map operations, and adds bearing and location following, gesture
 * state queries, a my-position icon call and a MapViewEvent subscription. It takes no location or
 * orientation sources and no error listeners; those appear only on MapController. Coordinate
 * conversions answer through callbacks that echo the input. The lifecycle calls onCreate,
 * onResume, onPause and onDestroy match MapController's.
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
import ru.brisarex.geo.data.MapBounds;
import ru.brisarex.geo.data.MapCameraOptions;
import ru.brisarex.geo.data.MapCommonEvent;
import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.MapStyle;
import ru.brisarex.geo.data.MarkerEntity;
import ru.brisarex.geo.data.ScreenLocation;
import ru.brisarex.geo.data.layers.Layer;
import ru.brisarex.geo.data.layers.MapDataSource;
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent;

public interface MapViewDelegate {
    void addCluster(Cluster cluster);

    void addLayer(Layer layer);

    void addMapDataSource(MapDataSource mapDataSource);

    void addMarker(MarkerEntity markerEntity);

    void addMarkers(List<MarkerEntity> markers);

    void addSourcesAndLayers(List<? extends MapDataSource> sources, List<? extends Layer> layers);

    void changeStyle(MapStyle mapStyle);

    void enableDragPan(boolean enabled);

    void enableZoomRotate(boolean enabled);

    void fitBounds(LatLon northWest, LatLon southEast, boolean animate);

    void flyTo(LatLon latLon, boolean animate, Integer duration, MapCameraOptions mapCameraOptions);

    /**
     * The black and background compass modes pass false and the blue mode passes true;
     * BlackCompassState turns following off before calling setBearing(0, false).
     */
    void followBearing(boolean follow);

    /**
     * Location counterpart of followBearing.
     */
    void followLocation(boolean follow);

    Double getBearing();

    LatLon getCenterCoordinates();

    void getCoordinates(ScreenLocation screenLocation, Function2<? super ScreenLocation, ? super MapLocation, Unit> onResult);

    String getCurrentLocationMarkerColor();

    MapBounds getMapBounds();

    /**
     * Named getMapScale here; MapController calls its scale getter getScale.
     */
    Double getMapScale();

    void getScreenCoordinates(LatLon latLon, Function2<? super LatLon, ? super ScreenLocation, Unit> onResult);

    Double getZoom();

    void hidePopUp(String markerId);

    /**
     * Query side of enableDragPan; MapController offers no gesture state getters.
     */
    boolean isDragPanEnabled();

    boolean isMyPositionVisible();

    /**
     * Query side of enableZoomRotate.
     */
    boolean isZoomRotateEnabled();

    void moveMarker(String id, MapLocation mapLocation, boolean animate, double duration);

    void onCreate(Function0<Unit> onMapReady);

    void onDestroy();

    void onPause();

    void onResume();

    void removeAllMarkers();

    void removeCluster(String id);

    void removeClusterClickListener();

    void removeLayer(String layerId);

    /**
     * Removes the listener set by setOnMapClickListener; MapController has no matching remove
     * call.
     */
    void removeMapClickListener();

    void removeMapCommonEventsListener();

    /**
     * Removes the listener set by setOnMapLongClickListener.
     */
    void removeMapLongClickListener();

    void removeMarker(String id);

    void removeMarkerClickListener();

    void removeOnMapMoveListener();

    void removeSource(String sourceId);

    void removeZoomChangedListener();

    /**
     * BlackCompassState calls this with 0 and false to reset the bearing without animation.
     */
    void setBearing(float bearing, boolean animate);

    void setCenter(MapLocation mapLocation, boolean animate);

    void setCenterWithZoom(MapLocation mapLocation, float zoom, boolean animate);

    void setCurrentLocation(MapLocation mapLocation);

    void setCurrentLocationHidden(boolean hidden);

    void setCurrentLocationMarkerColor(String hex);

    void setDriveMode(boolean enabled);

    void setMapCommonEventsListener(Function1<? super MapCommonEvent, Unit> listener);

    void setMinMaxZoom(float min, float max);

    void setMyPositionIcon();

    /**
     * Unlike setPadding, it takes no animate flag.
     */
    void setNextPadding(double top, double right, double bottom, double left);

    void setOnClusterClickListener(Function1<? super MapLocation, Unit> onClickListener);

    void setOnMapClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> onClickListener);

    void setOnMapLongClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> onClickListener);

    void setOnMapMoveListener(Function3<? super MapLocation, ? super Double, ? super MapBounds, Unit> onMapMoveListener);

    void setOnMarkerClickListener(Function2<? super String, ? super MapLocation, Unit> onClickListener);

    void setOnZoomChangedListener(Function2<? super Double, ? super Double, Unit> listener);

    void setPadding(double top, double right, double bottom, double left, boolean animate);

    void setZoom(float zoom, boolean animate);

    void showPopUp(String markerId, String content);

    /**
     * Subscribe and unsubscribe have the same shape as Subscribable, carrying MapViewEvent values,
     * but this interface does not extend it.
     */
    void subscribe(Function1<? super MapViewEvent, Unit> onEvent);

    void unsubscribe(Function1<? super MapViewEvent, Unit> onEvent);

    /**
     * zoomIn and zoomOut step by a delta, while setZoom sets the target zoom.
     */
    void zoomIn(float delta, boolean animate);

    void zoomOut(float delta, boolean animate);
}
