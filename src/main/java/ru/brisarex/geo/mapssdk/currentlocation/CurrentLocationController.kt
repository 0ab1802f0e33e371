/*
 * Feeds the current-location model with device locations and camera changes while attached to a
 * map. onAttachedToMap sets the location listener, subscribes the model to the product facade, and
 * registers a map event listener and the supplied button listener. onDetachedFromMap undoes these
 * steps and drops the rotation processor. Camera position, rotation and translation events are
 * forwarded to the model, and Idle ends a camera move. The controller keeps its own
 * MapRotationActionProcessor, which this code creates, finishes or drops but never starts.
 */
package ru.brisarex.geo.mapssdk.currentlocation

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.compass.MapController
import ru.brisarex.geo.mapssdk.compass.MapRotationActionProcessor
import ru.brisarex.geo.mapssdk.compass.MutableCompassModel
import ru.brisarex.geo.mapssdk.compass.ProductFacade
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent

/**
 * Контроллер для реализации My Location
 */
class CurrentLocationController(
    private val controllableModel: IMutableCurrentLocationModel,
    private val compassModel: MutableCompassModel,
    private val productFacade: ProductFacade,
    private val locationButtonListener: LocationButtonListener,
    private var mapController: MapController
) {

    /**
     * Held here rather than in compassModel; null until BuildInfoChanged, and null again after
     * BuildInfoNotChanged or detach.
     */
    private var mapRotationListener: MapRotationActionProcessor? = null

    fun onAttachedToMap() {
        controllableModel.locationEventListener = ::onLocationEvent
        productFacade.subscribe(controllableModel)
        mapController.addMapEventListener(::onMapEvent)
        // The button listener comes from the constructor rather than from a method of this class.
        mapController.addCurrentLocationButtonListener(locationButtonListener)
    }

    fun onDetachedFromMap() {
        mapRotationListener = null
        controllableModel.locationEventListener = null
        productFacade.unsubscribe()
        mapController.removeMapEventListener()
        mapController.removeCurrentLocationButtonListener()
    }

    fun onClickCurrentLocationBtn() {
        controllableModel.clickBtn()
    }

    /**
     * Вызывается при любом действии взаимодействия пользователя с картой
     * @param event  - событие взаимодействия с картой [MapViewEvent]
     */
    private fun onMapEvent(event: MapViewEvent) {
        when (event) {
            is MapViewEvent.BuildInfoChanged -> {
                // Needs mapController.mapView to be set at this point, as !! throws otherwise.
                mapRotationListener = MapRotationActionProcessor(mapController.mapView!!.map)
            }
            is MapViewEvent.CameraEvents.CameraPositionChanged -> {
                controllableModel.cameraMove(event.position, 0.5f)
            }
            is MapViewEvent.Idle -> {
                // Idle ends the model's camera move before it finishes any pending rotation.
                controllableModel.cameraMoveFinished()
                mapRotationListener?.onRotateFinished()
            }
            is MapViewEvent.CameraEvents.MapCameraRotation -> {
                controllableModel.cameraRotate(event.rotation)
            }
            is MapViewEvent.CameraEvents.MapCameraTranslation -> {
               controllableModel.cameraMovement(event.translation)
            }
            is MapViewEvent.BuildInfoNotChanged -> {
                mapRotationListener = null
            }
            is MapViewEvent.Destroy -> {
                mapRotationListener?.onRotateFinished()
            }
            else -> Unit
        }
    }

    /**
     * Обработчик события о изменении местоположения пользователя
     * @param event  - событие (новое местоположение)
     */
    private fun onLocationEvent(event: MapLocation) {
        controllableModel.deviceLocationChanged(event)
    }
}
