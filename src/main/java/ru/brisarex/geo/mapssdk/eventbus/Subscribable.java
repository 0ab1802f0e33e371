package ru.brisarex.geo.mapssdk.eventbus;

import d2.l_2;

public interface Subscribable<T> {
    void subscribe(l_2<? super T, u1.l_2> function1);

    /**
     * Compass states pass the same vectorCallback to subscribe and unsubscribe.
     */
    void unsubscribe(l_2<? super T, u1.l_2> function1);
}
