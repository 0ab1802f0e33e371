/*
 * Compass mode in which the map follows bearing: the compass turns blue with its arrow at 0.
 * Unlike the black and background modes, it neither subscribes nor unsubscribes, so the stream and
 * both callbacks go unused.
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

public final class BlueCompassState implements CompassModeState {
    @Override
    public void applyState(CompassViewDelegate compassViewDelegate, MapViewDelegate mapViewDelegate, Subscribable<Vector3> subscribable, Function1<? super MapLocation, Unit> locationCallback, Function1<? super Vector3, Unit> vectorCallback) {
        if (compassViewDelegate != null) {
            compassViewDelegate.setState(CompassViewState.Blue);
            compassViewDelegate.rotateArrow(0.0f);
        }
        // A null map delegate leaves only the compass view change.
        if (mapViewDelegate != null) {
            mapViewDelegate.followBearing(true);
        }
    }
}
