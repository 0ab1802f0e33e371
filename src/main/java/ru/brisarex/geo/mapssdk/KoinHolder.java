package ru.brisarex.geo.mapssdk;

import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.component.KoinComponent;

import ru.brisarex.geo.mapssdk.di.CommonDiModules;

/**
 * Holds the dependency container for the maps SDK, with the SDK's modules loaded. Its eager instances are created
 * once, in the constructor. getKoin and getKoinApp both read the same application.
 */
public final class KoinHolder implements KoinComponent {

    private final CommonDiModules commonDiModules;
    private final KoinApplication koinApp;

    public KoinHolder() {
        this.commonDiModules = new CommonDiModules();
        this.koinApp = KoinApplication.Companion.init().modules(commonDiModules.getModules());
        koinApp.createEagerInstances();
    }

    public final CommonDiModules getCommonDiModules() {
        return this.commonDiModules;
    }

    @Override
    public Koin getKoin() {
        return this.koinApp.getKoin();
    }

    public final KoinApplication getKoinApp() {
        return this.koinApp;
    }
}
