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

/**
 * Unlike MapViewDelegate, this interface adds setLocationSource, setOrientationSource and
 * addOnErrorListener. It lacks the follow, visibility and enabled getters and the MapViewEvent
 * subscription.
 */
public interface MapController {
    void addCluster(Cluster cluster);

    void addLayer(Layer layer);

    void addMapDataSource(MapDataSource mapDataSource);

    void addMarker(MarkerEntity markerEntity);

    void addMarkers(List<MarkerEntity> list);

    void addOnErrorListener(Function1<? super MapError, Unit> function1);

    void addSourcesAndLayers(List<? extends MapDataSource> list, List<? extends Layer> list2);

    void changeStyle(MapStyle mapStyle);

    void enableDragPan(boolean z);

    void enableZoomRotate(boolean z);

    void fitBounds(LatLon latLon, LatLon latLon2, boolean z);

    void flyTo(LatLon latLon, boolean z, Integer num, MapCameraOptions mapCameraOptions);

    /**
     * The getters return boxed Double, so callers should allow for null before unboxing.
     */
    Double getBearing();

    LatLon getCenterCoordinates();

    /**
     * The result arrives through the callback, which also gets the input ScreenLocation. One
     * callback can therefore tell several requests apart.
     */
    void getCoordinates(ScreenLocation screenLocation, Function2<? super ScreenLocation, ? super MapLocation, Unit> function2);

    String getCurrentLocationMarkerColor();

    MapBounds getMapBounds();

    /**
     * Maps to getMapScale on MapViewDelegate.
     */
    Double getScale();

    /**
     * Works like getCoordinates: the callback receives both the LatLon asked for and its screen
     * position.
     */
    void getScreenCoordinates(LatLon latLon, Function2<? super LatLon, ? super ScreenLocation, Unit> function2);

    Double getZoom();

    void hidePopUp(String str);

    void moveMarker(String str, MapLocation mapLocation, boolean z, double d);

    void onCreate(Function0<Unit> function0);

    void onDestroy();

    void onPause();

    void onResume();

    void removeAllMarkers();

    void removeCluster(String str);

    void removeClusterClickListener();

    void removeLayer(String str);

    void removeMapCommonEventsListener();

    void removeMarker(String str);

    void removeMarkerClickListener();

    void removeOnMapMoveListener();

    void removeSource(String str);

    void removeZoomChangedListener();

    void setBearing(float f, boolean z);

    void setCenter(MapLocation mapLocation, boolean z);

    void setCenterWithZoom(MapLocation mapLocation, float f, boolean z);

    void setCurrentLocation(MapLocation mapLocation);

    void setCurrentLocationHidden(boolean z);

    void setCurrentLocationMarkerColor(String str);

    void setDriveMode(boolean z);

    void setLocationSource(LocationSource locationSource);

    void setMapCommonEventsListener(Function1<? super MapCommonEvent, Unit> function1);

    void setMinMaxZoom(float f, float f2);

    /**
     * Takes no animation flag, unlike setPadding.
     */
    void setNextPadding(double d, double d2, double d3, double d4);

    void setOnClusterClickListener(Function1<? super MapLocation, Unit> function1);

    /**
     * There is no removeMapClickListener or removeMapLongClickListener here, so these listeners
     * can only be replaced.
     */
    void setOnMapClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> function2);

    void setOnMapLongClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> function2);

    void setOnMapMoveListener(Function3<? super MapLocation, ? super Double, ? super MapBounds, Unit> function3);

    void setOnMarkerClickListener(Function2<? super String, ? super MapLocation, Unit> function2);

    void setOnZoomChangedListener(Function2<? super Double, ? super Double, Unit> function2);

    void setOrientationSource(OrientationSource orientationSource);

    void setPadding(double d, double d2, double d3, double d4, boolean z);

    void setZoom(float f, boolean z);

    void showPopUp(String str, String str2);

    void zoomIn(float f, boolean z);

    void zoomOut(float f, boolean z);
}
