/*
 * Connects the compass model to sensors, the product facade and map events while attached to a
 * map. onAttachedToMap installs the sensor listener, subscribes the model and registers the map
 * and location-button listeners. onDetachedFromMap clears the same pieces plus the rotation
 * listener, so the two are meant to be called as a pair. Sensor readings rotate the compass to a
 * computed heading, and the location button toggles the compass control button. Map events create,
 * drive or drop the model's MapRotationActionProcessor.
 */
package ru.brisarex.geo.mapssdk.compass

import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.mapssdk.currentlocation.IMutableCurrentLocationModel
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEvent
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.data.Vector3

class CompassController(
    private val controllableModel: MutableCompassModel,
    private var locationControllableModel: IMutableCurrentLocationModel,
    private val productFacade: ProductFacade,
    private var mapController: MapController
) {

    fun onAttachedToMap() {
        controllableModel.sensorsEventListener = ::onSensorsEvent
        productFacade.subscribe(controllableModel)
        mapController.addMapEventListener(::onMapEvent)
        mapController.addCurrentLocationButtonListener(::onCurrentLocationBtnClick)
    }

    fun onDetachedFromMap() {
        controllableModel.sensorsEventListener = null
        controllableModel.mapRotationListener = null
        productFacade.unsubscribe()
        mapController.removeMapEventListener()
        mapController.removeCurrentLocationButtonListener()
    }

    fun onClickCompass() {
        controllableModel.clickBtn()
    }

    fun setMode(mode: MapMode) {
        controllableModel.setMode(mode)
    }

    /**
     * Обработчик события от нажатия по пиктограмме режима "My location"
     * @param event - событие [MyLocationBtnEvent]
     */
    private fun onCurrentLocationBtnClick(event: MyLocationBtnEvent) {
        if (event.isEnable) {
            controllableModel.activateControlBtn()
        } else {
            controllableModel.deactivateControlBtn()
        }
    }

    /**
     * Вызывается при любом действии взаимодействия пользователя с картой
     * @param event  - событие взаимодействия с картой [MapViewEvent]
     */
    private fun onMapEvent(event: MapViewEvent) {
        when (event) {
            is MapViewEvent.BuildInfoChanged -> {
                // Requires mapController.mapView to be set when this event arrives, since !!
                // throws otherwise; the new processor replaces any previous one.
                controllableModel.mapRotationListener =
                    MapRotationActionProcessor(mapController.mapView!!.map)
            }
            is MapViewEvent.Buffering -> {
                // Buffering and camera translation both count as a rotation start; the call is
                // skipped while no processor exists.
                controllableModel.mapRotationListener?.onRotateStarted()
            }
            is MapViewEvent.CameraEvents.MapCameraTranslation -> {
                controllableModel.mapRotationListener?.onRotateStarted()
            }
            is MapViewEvent.Idle -> {
                controllableModel.mapRotationListener?.onRotateFinished()
            }
            is MapViewEvent.BuildInfoNotChanged -> {
                controllableModel.mapRotationListener = null
            }
            is MapViewEvent.Destroy -> {
                // Destroy finishes a pending rotation but keeps the processor; only
                // BuildInfoNotChanged or onDetachedFromMap clears it.
                controllableModel.mapRotationListener?.onRotateFinished()
            }
            else -> Unit
        }
    }

    /**
     * Обработчик события от сенсоров
     * @param event - данные сенсоров
     *
     * поворачивает компас на вычисленный по ним угол
     */
    private fun onSensorsEvent(event: Vector3) {
        // Every sensor event first resets the state to NONE, then rotates to the heading derived
        // from the reading.
        controllableModel.setState(State.NONE)
        controllableModel.doRotate(headingOf(event), 0f)
    }
}
