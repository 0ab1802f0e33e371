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

/**
 * The compass states drive this interface through followBearing, setBearing, setState-related
 * calls and rotation resets.
 */
public interface MapViewDelegate {
    void addCluster(Cluster cluster);

    void addLayer(Layer layer);

    void addMapDataSource(MapDataSource mapDataSource);

    void addMarker(MarkerEntity markerEntity);

    void addMarkers(List<MarkerEntity> list);

    void addSourcesAndLayers(List<? extends MapDataSource> list, List<? extends Layer> list2);

    void changeStyle(MapStyle mapStyle);

    void enableDragPan(boolean z);

    void enableZoomRotate(boolean z);

    void fitBounds(LatLon latLon, LatLon latLon2, boolean z);

    void flyTo(LatLon latLon, boolean z, Integer num, MapCameraOptions mapCameraOptions);

    /**
     * BlueCompassState sets this to true. BlackCompassState and BackgroundCompassState set it to
     * false.
     */
    void followBearing(boolean z);

    void followLocation(boolean z);

    Double getBearing();

    LatLon getCenterCoordinates();

    /**
     * The result is delivered through the callback together with the ScreenLocation asked for.
     */
    void getCoordinates(ScreenLocation screenLocation, Function2<? super ScreenLocation, ? super MapLocation, Unit> function2);

    String getCurrentLocationMarkerColor();

    MapBounds getMapBounds();

    /**
     * The MapController counterpart is named getScale.
     */
    Double getMapScale();

    void getScreenCoordinates(LatLon latLon, Function2<? super LatLon, ? super ScreenLocation, Unit> function2);

    Double getZoom();

    void hidePopUp(String str);

    /**
     * MapController has enableDragPan and enableZoomRotate but no matching getters.
     */
    boolean isDragPanEnabled();

    boolean isMyPositionVisible();

    boolean isZoomRotateEnabled();

    void moveMarker(String str, MapLocation mapLocation, boolean z, double d);

    void onCreate(Function0<Unit> function0);

    void onDestroy();

    void onPause();

    void onResume();

    void removeAllMarkers();

    void removeCluster(String str);

    void removeClusterClickListener();

    void removeLayer(String str);

    /**
     * The map click and long-click removers exist only on this interface.
     */
    void removeMapClickListener();

    void removeMapCommonEventsListener();

    void removeMapLongClickListener();

    void removeMarker(String str);

    void removeMarkerClickListener();

    void removeOnMapMoveListener();

    void removeSource(String str);

    void removeZoomChangedListener();

    /**
     * BlackCompassState calls this with 0 and false, right after turning off followBearing.
     */
    void setBearing(float f, boolean z);

    void setCenter(MapLocation mapLocation, boolean z);

    void setCenterWithZoom(MapLocation mapLocation, float f, boolean z);

    void setCurrentLocation(MapLocation mapLocation);

    void setCurrentLocationHidden(boolean z);

    void setCurrentLocationMarkerColor(String str);

    void setDriveMode(boolean z);

    void setMapCommonEventsListener(Function1<? super MapCommonEvent, Unit> function1);

    void setMinMaxZoom(float f, float f2);

    void setMyPositionIcon();

    void setNextPadding(double d, double d2, double d3, double d4);

    void setOnClusterClickListener(Function1<? super MapLocation, Unit> function1);

    void setOnMapClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> function2);

    void setOnMapLongClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> function2);

    void setOnMapMoveListener(Function3<? super MapLocation, ? super Double, ? super MapBounds, Unit> function3);

    void setOnMarkerClickListener(Function2<? super String, ? super MapLocation, Unit> function2);

    void setOnZoomChangedListener(Function2<? super Double, ? super Double, Unit> function2);

    void setPadding(double d, double d2, double d3, double d4, boolean z);

    void setZoom(float f, boolean z);

    void showPopUp(String str, String str2);

    /**
     * Takes MapViewEvent callbacks directly. This interface does not extend Subscribable.
     */
    void subscribe(Function1<? super MapViewEvent, Unit> function1);

    void unsubscribe(Function1<? super MapViewEvent, Unit> function1);

    void zoomIn(float f, boolean z);

    void zoomOut(float f, boolean z);
}
