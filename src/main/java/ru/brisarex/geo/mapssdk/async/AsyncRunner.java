package ru.brisarex.geo.mapssdk.async;

import d2.l_2;

/**
 * execute hands the result of function0 to onSuccess, or an Exception to onError.
 */
public interface AsyncRunner {
    void cancel2();

    <T> void execute(d2.a_2<? extends T> function0, l_2<? super T, u1.l_2> onSuccess, l_2<? super Exception, u1.l_2> onError);
}
