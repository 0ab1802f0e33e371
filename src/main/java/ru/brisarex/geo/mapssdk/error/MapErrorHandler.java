/*
 * Contract for registering MapError listeners and reporting MapError values to the map.
 */
package ru.brisarex.geo.mapssdk.error;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.brisarex.geo.data.MapError;

public interface MapErrorHandler {
    void addErrorListener(Function1<? super MapError, Unit> listener);

    void reportError(MapError mapError);
}
