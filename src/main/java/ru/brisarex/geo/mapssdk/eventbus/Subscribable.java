/*
 * Generic event source that the compass modes use to attach and detach a Vector3 callback.
 */
package ru.brisarex.geo.mapssdk.eventbus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Subscribable<T> {
    void subscribe(Function1<? super T, Unit> onEvent);

    void unsubscribe(Function1<? super T, Unit> onEvent);
}
