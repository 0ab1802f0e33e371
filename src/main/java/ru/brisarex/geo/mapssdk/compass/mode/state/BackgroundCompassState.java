/*
 * Compass mode that keeps the black look but turns the arrow to its background position, stops the
 * map from following bearing, and drops the vector callback from the orientation stream. Each
 * delegate is optional, and a null one is skipped.
 */
package ru.brisarex.geo.mapssdk.compass.mode.state;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.Vector3;
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate;
import ru.brisarex.geo.mapssdk.compass.CompassViewState;
import ru.brisarex.geo.mapssdk.eventbus.Subscribable;
import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

public final class BackgroundCompassState implements CompassModeState {
    @Override
    public void applyState(CompassViewDelegate compassViewDelegate, MapViewDelegate mapViewDelegate, Subscribable<Vector3> subscribable, Function1<? super MapLocation, Unit> locationCallback, Function1<? super Vector3, Unit> vectorCallback) {
        if (compassViewDelegate != null) {
            compassViewDelegate.setState(CompassViewState.Black);
            compassViewDelegate.rotateArrowToBackground();
        }
        if (mapViewDelegate != null) {
            mapViewDelegate.followBearing(false);
        }
        // Unsubscribing needs both the stream and the callback; if either is null, the compass and
        // map changes above still stand.
        if (subscribable == null || vectorCallback == null) {
            return;
        }
        subscribable.unsubscribe(vectorCallback);
    }
}
