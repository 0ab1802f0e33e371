/*
 * Each class is one script sent to the map page. The superclass builds a map.method(...) call from
 * the class name and the constructor arguments, and BaseWebView.runJsCommand evaluates it. Gson
 * serialises the arguments in the order each subclass passes them to JsCommand, which is not
 * always the order of its own parameters. Commands that read a value back override onResult to
 * receive the page's JSON answer.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageData

/**
 * One call into the map page, `map.name(args)` with each argument as JSON; the name is the class name without
 * "Command", starting lower-case. onResult, where set, gets the call's result as JSON.
 */
abstract class JsCommand(vararg args: Any?) {
    /**
     * javaClass is the runtime subclass, so SetZoomCommand(12f, true) yields
     * map.setZoom(12.0,true). CurrentLocationMarkerScript has no Command suffix, so it calls
     * map.currentLocationMarkerScript. A null argument is written as null.
     */
    val script = "map." + javaClass.simpleName.removeSuffix("Command").replaceFirstChar { it.lowercase() } +
        args.joinToString(",", "(", ")") { gson.toJson(it) }

    /**
     * Open so that commands with an answer can override it; null means the result is ignored.
     */
    open val onResult: ((String) -> Unit)? = null

    private companion object {
        val gson = GsonBuilder().disableHtmlEscaping().create()
    }
}

/**
 * For example, padding(10.0, 0.0, 20.0, 0.0) serialises as
 * {"top":10.0,"right":0.0,"bottom":20.0,"left":0.0}.
 */
private fun padding(top: Double, right: Double, bottom: Double, left: Double) =
    mapOf("top" to top, "right" to right, "bottom" to bottom, "left" to left)

/**
 * The id goes first in the call, ahead of the markers JSON and the cluster settings.
 */
class AddClusterCommand(
    markersData: String,
    id: String,
    radiusOfAreaForGathering: Int,
    clusterTextColor: String?,
    clusterColor: String?,
) : JsCommand(id, markersData, radiusOfAreaForGathering, clusterTextColor, clusterColor)

class AddGeojsonSourceCommand(id: String, data: String, lineMetrics: Boolean) : JsCommand(id, data, lineMetrics)
class AddLayerCommand(id: String, source: String, type: String, paint: JsonElement) : JsCommand(id, source, type, paint)
class AddMarkerCommand(location: MapLocation, image: MarkerImageData, markerId: Int) : JsCommand(location, image, markerId)
/**
 * The id goes first in the call, ahead of the polyline data.
 */
class AddPolylineSourceCommand(polylineData: String, id: String, lineMetrics: Boolean) : JsCommand(id, polylineData, lineMetrics)
class AddSourcesAndLayersCommand(sources: String, layers: String) : JsCommand(sources, layers)
class ChangeStyleCommand(style: MapStyle) : JsCommand(style)
/**
 * The id goes first in the call, then the centre, radius and steps.
 */
class CircleSourceCommand(center: LatLon, radius: Double, steps: Int, id: String) : JsCommand(id, center, radius, steps)
class CurrentLocationMarkerScript(colorHex: String) : JsCommand(colorHex)
class EnableDragPanCommand(enable: Boolean) : JsCommand(enable)
class EnableZoomRotateCommand(enable: Boolean) : JsCommand(enable)
class FitBoundsCommand(northWest: LatLon, southEast: LatLon, animate: Boolean) : JsCommand(northWest, southEast, animate)

/**
 * When time is left null, the call ends with a null argument.
 */
class FlyToCommand(latLon: LatLon, animate: Boolean, cameraOptions: MapCameraOptions, time: Int? = null) :
    JsCommand(latLon, animate, cameraOptions, time)

class FollowBearingCommand(follow: Boolean) : JsCommand(follow)
class FollowLocationCommand(follow: Boolean) : JsCommand(follow)
/**
 * onResult receives the raw JSON answer; nothing is parsed here.
 */
class GetCoordinatesCommand(point: ScreenLocation, override val onResult: (String) -> Unit) : JsCommand(point)
class GetScreenCoordinatesCommand(latLon: LatLon, override val onResult: (String) -> Unit) : JsCommand(latLon)
class HidePopUpCommand(markerId: String) : JsCommand(markerId)
class LongClickCommand(point: ScreenLocation) : JsCommand(point)
class MoveMarkerCommand(id: String, location: MapLocation, animate: Boolean, time: Double) : JsCommand(id, location, animate, time)
class RemoveAllMarkersCommand : JsCommand()
class RemoveClusterCommand(id: String) : JsCommand(id)
class RemoveLayerCommand(layerId: String) : JsCommand(layerId)
class RemoveMarkerCommand(id: String) : JsCommand(id)
class RemoveSourceCommand(sourceId: String) : JsCommand(sourceId)
class SetBearingCommand(bearing: Float, animate: Boolean) : JsCommand(bearing, animate)
class SetCurrentLocationCommand(location: MapLocation) : JsCommand(location)
class SetCurrentLocationHiddenCommand(hidden: Boolean) : JsCommand(hidden)
class SetDriveModeCommand(enable: Boolean) : JsCommand(enable)
class SetMinMaxZoomCommand(min: Float, max: Float) : JsCommand(min, max)
/**
 * Sends a single padding object, with no animate flag, unlike SetPaddingCommand.
 */
class SetNextPaddingCommand(top: Double, right: Double, bottom: Double, left: Double) : JsCommand(padding(top, right, bottom, left))

class SetPaddingCommand(top: Double, right: Double, bottom: Double, left: Double, animate: Boolean) :
    JsCommand(padding(top, right, bottom, left), animate)

class SetZoomCommand(zoom: Float, animate: Boolean) : JsCommand(zoom, animate)
class ShowPopUpCommand(markerId: String, content: String) : JsCommand(markerId, content)
class ZoomInCommand(delta: Float, animate: Boolean) : JsCommand(delta, animate)
class ZoomOutCommand(delta: Float, animate: Boolean) : JsCommand(delta, animate)
