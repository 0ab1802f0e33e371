/*
 * One step of compass behaviour: each mode's applyState sets the compass view, the map bearing
 * handling and the orientation stream subscription to match that mode. DefaultImpls lets callers
 * omit the callbacks.
 */
package ru.brisarex.geo.mapssdk.compass.mode.state;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.Vector3;
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate;
import ru.brisarex.geo.mapssdk.eventbus.Subscribable;
import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

public interface CompassModeState {

    public static final class DefaultImpls {
        // bits 8 and 0x10 of the mask replace the callbacks with null
        public static void applyState$default(CompassModeState compassModeState, CompassViewDelegate compassViewDelegate, MapViewDelegate mapViewDelegate, Subscribable subscribable, Function1 locationCallback, Function1 vectorCallback, int mask, Object obj) {
            // A non-null trailing argument marks a super call with defaults, which this path
            // rejects by throwing.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: applyState");
            }
            // The mask bits follow parameter position, so mask 0x18 passes null for both
            // callbacks; the first three arguments always pass through unchanged.
            compassModeState.applyState(compassViewDelegate, mapViewDelegate, subscribable, (mask & 8) != 0 ? null : locationCallback, (mask & 0x10) != 0 ? null : vectorCallback);
        }
    }

    /**
     * Delegates, stream and callbacks may be null; the modes here skip any step whose inputs are
     * null.
     */
    void applyState(CompassViewDelegate compassViewDelegate, MapViewDelegate mapViewDelegate, Subscribable<Vector3> subscribable, Function1<? super MapLocation, Unit> locationCallback, Function1<? super Vector3, Unit> vectorCallback);
}
