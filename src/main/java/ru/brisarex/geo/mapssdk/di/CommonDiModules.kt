/*
 * Declares the Koin module for one map: event buses, the web view delegate, the map controller and
 * the button controllers. Buses, the delegate and the stateful controllers are single, so every
 * part shares one instance. ProductFacade and the compass MapController are factories, so each
 * lookup gets a fresh subscription slot. MapView, Context and AttributeSet are not defined here;
 * they must be declared before anything that depends on them is resolved.
 */
package ru.brisarex.geo.mapssdk.di

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.koin.dsl.module
import ru.brisarex.geo.mapssdk.MapView
import ru.brisarex.geo.mapssdk.async.AsyncRunner
import ru.brisarex.geo.mapssdk.async.ExecutorTaskRunner
import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.compass.MutableCompassModel
import ru.brisarex.geo.mapssdk.compass.ProductFacade
import ru.brisarex.geo.mapssdk.currentlocation.CurrentLocationController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.currentlocation.marker.LocationMarker
import ru.brisarex.geo.mapssdk.error.MapErrorDispatcher
import ru.brisarex.geo.mapssdk.error.MapErrorHandler
import ru.brisarex.geo.mapssdk.eventbus.LocationEventBus
import ru.brisarex.geo.mapssdk.eventbus.MapViewEventBus
import ru.brisarex.geo.mapssdk.eventbus.OrientationEventBus
import ru.brisarex.geo.mapssdk.logger.Logger
import ru.brisarex.geo.mapssdk.map.MapController
import ru.brisarex.geo.mapssdk.map.MapControllerImpl
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.webview.MapWebViewDelegate
import ru.brisarex.geo.mapssdk.map.webview.PropertiesMapAdapter
import ru.brisarex.geo.mapssdk.map.webview.SourcesAndLayersAdapter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageConverter
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import ru.brisarex.geo.mapssdk.compass.MapController as ControlsMapController

/**
 * The SDK's parts for one map. Its MapView declares itself, its Context and its AttributeSet before asking for
 * them. Background work runs in order on one thread, which ends after a minute without work.
 */
class CommonDiModules {
    val modules = listOf(module {
        // One Handler on the main looper, which MapViewEventBus and MyLocationBtnController, among
        // others, take as their callbackHandler.
        single { Handler(Looper.getMainLooper()) }
        single<ExecutorService> {
            // Core and maximum size are both 1, and the queue is unbounded, so tasks wait in turn
            // instead of being rejected.
            ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
        }
        single<AsyncRunner> { ExecutorTaskRunner(get(), get()) }
        single<MapErrorHandler> { MapErrorDispatcher(get()) }
        single { LocationEventBus(get()) }
        single { OrientationEventBus(get()) }
        single { MapViewEventBus(get()) }
        single { Logger() }
        single { MarkerImageConverter(get<Context>().resources) }
        single { PropertiesMapAdapter() }
        single { SourcesAndLayersAdapter(get()) }
        single<MapViewDelegate> {
            // The bus is named by class because Koin resolves by the registered type, and each bus
            // is registered only under its own class.
            MapWebViewDelegate(get(), get(), get<MapViewEventBus>(), get(), get(), get(), get(), get(), get())
        }
        single { LocationMarker(get()) }
        single<MapController> {
            // Several bus singletons exist, so naming each class picks which bus fills each
            // parameter.
            MapControllerImpl(get(), get<LocationEventBus>(), get<OrientationEventBus>(), get(), get())
        }
        single { MyLocationBtnController(get(), get(), get()) }
        single { MutableCompassModel(get(), get<OrientationEventBus>()) }
        // A factory, so every caller gets its own facade and its own single subscription.
        factory { ProductFacade(get<LocationEventBus>(), get<OrientationEventBus>()) }
        // A factory: each lookup gets new listener slots bound to the shared map delegate and
        // button controller.
        factory { ControlsMapController(get(), get<MyLocationBtnController>(), get<MapView>()) }
        single { CompassController(get(), get<MyLocationBtnController>(), get(), get()) }
        single {
            val mapView = get<MapView>()
            // The lambda reads mapView.locationButtonListener on each call, so the app can
            // reassign that listener after the controller is built.
            CurrentLocationController(get<MyLocationBtnController>(), get(), get(), { mapView.locationButtonListener(it) }, get())
        }
    })
}
