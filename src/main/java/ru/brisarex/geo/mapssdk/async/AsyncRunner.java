package ru.brisarex.geo.mapssdk.async;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * execute hands the result of task to onSuccess, or an Exception to onError.
 */
public interface AsyncRunner {
    void cancel();

    <T> void execute(Function0<? extends T> task, Function1<? super T, Unit> onSuccess, Function1<? super Exception, Unit> onError);
}
