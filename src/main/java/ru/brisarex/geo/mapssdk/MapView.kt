/*
 * Puts the map's web view into a layout and resolves the map delegate and the controllers from one
 * Koin container. The view declares itself, its Context and its AttributeSet in that container
 * before any lookup, because CommonDiModules builds the web view delegate and
 * CurrentLocationController from them.
 */
package ru.brisarex.geo.mapssdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.MutableCompassModel
import ru.brisarex.geo.mapssdk.currentlocation.CurrentLocationController
import ru.brisarex.geo.mapssdk.currentlocation.LocationButtonListener
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.map.MapController
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

/**
 * The map for a layout: it holds the map's web view and hands out the SDK's controllers, from which the app builds
 * ru.rustore.geo.Map (Map(controller, myLocationBtnController, compassController)). The app runs the map's
 * lifecycle through controller, and wires its "my location" and compass buttons to currentLocationController and
 * compassController (onAttachedToMap starts them).
 */
class MapView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    /**
     * This runs before the properties below because Kotlin initialises properties in declaration
     * order. A lookup made earlier could not resolve the Context, the AttributeSet or the MapView.
     */
    private val koin = KoinHolder().getKoin().apply {
        declare(context)
        declare(attrs)
        declare(this@MapView)
    }

    internal val map: MapViewDelegate = koin.get()
    val controller: MapController = koin.get()
    val myLocationBtnController: MyLocationBtnController = koin.get()
    val compassController: CompassController = koin.get()
    val currentLocationController: CurrentLocationController = koin.get()

    /**
     * The app may reassign this at any time: CommonDiModules gives CurrentLocationController a
     * lambda that reads this property on each call.
     */
    var locationButtonListener: LocationButtonListener = {}
    /**
     * Delegates to the model's own property, so reads and writes go straight to the view that
     * MutableCompassModel hands to each compass state.
     */
    var compassView: CompassViewDelegate? by koin.get<MutableCompassModel>()::compassView

    init {
        // The cast throws ClassCastException unless the bound MapViewDelegate is also an Android
        // View.
        addView(map as View)
    }
}
