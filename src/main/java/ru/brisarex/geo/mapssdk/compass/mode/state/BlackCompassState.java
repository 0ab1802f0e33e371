/*
 * Compass mode that resets the compass and map to a bearing of 0: arrow and background at 0, map
 * bearing set to 0 without animation and no longer followed. It then subscribes the vector
 * callback to the orientation stream.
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

public final class BlackCompassState implements CompassModeState {
    @Override
    public void applyState(CompassViewDelegate compassViewDelegate, MapViewDelegate mapViewDelegate, Subscribable<Vector3> subscribable, Function1<? super MapLocation, Unit> locationCallback, Function1<? super Vector3, Unit> vectorCallback) {
        if (compassViewDelegate != null) {
            compassViewDelegate.setState(CompassViewState.Black);
            compassViewDelegate.rotateArrow(0.0f);
            compassViewDelegate.rotateBackground(0.0f);
        }
        // Following is switched off before the bearing is set, so the fixed value of 0 is set with
        // bearing following off.
        if (mapViewDelegate != null) {
            mapViewDelegate.followBearing(false);
            mapViewDelegate.setBearing(0.0f, false);
        }
        // Subscribing is skipped when either the stream or the callback is null; the view and map
        // resets above apply either way.
        if (subscribable == null || vectorCallback == null) {
            return;
        }
        subscribable.subscribe(vectorCallback);
    }
}
