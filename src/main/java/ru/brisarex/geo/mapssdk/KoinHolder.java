package ru.brisarex.geo.mapssdk;

import java.util.HashSet;
import java.util.Iterator;

import ru.brisarex.geo.mapssdk.di.CommonDiModules;

import s2.b_2;

import w2.c_2;

/**
 * Holds the dependency container for the maps SDK. Its eager instances are created once, in the
 * constructor. getKoin and getKoinApp both read the same start object.
 */
public final class KoinHolder implements t2.a_2 {

    private final CommonDiModules commonDiModules;
    private final b_2 koinApp;

    public KoinHolder() {
        b_2 start = new b_2();
        s2.a_2 koin = start.a;
        x2.a_2 logger = koin.c;
        // both messages are logged at level 1
        if (logger.a(1)) {
            logger.b(1, "Eager instances ...");
        }
        long nanoTime = System.nanoTime();
        // create every eager instance registered so far, then forget them
        l0.a_2 registry = koin.b;
        HashSet eagerInstances = (HashSet) registry.c;
        // An empty set skips building the context, but the set is still cleared and the timing is
        // still logged.
        if (!eagerInstances.isEmpty()) {
            s2.a_2 registryKoin = (s2.a_2) registry.a;
            l0.a_2 context = new l0.a_2(registryKoin, registryKoin.a.b, null);
            Iterator iterator = eagerInstances.iterator();
            while (iterator.hasNext()) {
                ((c_2) iterator.next()).c(context);
            }
        }
        // Clearing means a later pass over this registry creates nothing again.
        eagerInstances.clear();
        // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000 ns is logged as 2.5
        // ms. The * 1 does not change the value.
        double nanoTime2 = ((System.nanoTime() - nanoTime) / 1000000.0d) * 1;
        String str = "Eager instances created in " + nanoTime2 + " ms";
        if (logger.a(1)) {
            logger.b(1, str);
        }
        this.koinApp = start;
        this.commonDiModules = new CommonDiModules();
    }

    public final CommonDiModules getCommonDiModules() {
        return this.commonDiModules;
    }

    @Override
    public s2.a_2 getKoin() {
        return this.koinApp.a;
    }

    public final b_2 getKoinApp() {
        return this.koinApp;
    }
}
