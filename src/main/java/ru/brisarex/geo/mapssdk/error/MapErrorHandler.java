package ru.brisarex.geo.mapssdk.error;

import d2.l_2;

import ru.brisarex.geo.data.MapError;

/**
 * addErrorListener and reportError both work on MapError values.
 */
public interface MapErrorHandler {
    void addErrorListener(l_2<? super MapError, u1.l_2> function1);

    void reportError(MapError mapError);
}
