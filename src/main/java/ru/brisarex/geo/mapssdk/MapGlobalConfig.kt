/*
 * Global, mutable start settings: BaseWebView reads mapGlobalConfig as each page loads, so a
 * change reaches only maps initialised after it.
 */
package ru.brisarex.geo.mapssdk

import ru.brisarex.geo.data.MapStyle

data class MapStartOptions(val style: MapStyle = MapStyle.LIGHT, val zoomLevel: Double = 10.0)

/**
 * Settings shared by every map: the start style and zoom, and the page the web view loads.
 */
data class MapGlobalConfig(
    val startOptions: MapStartOptions = MapStartOptions(),
    val pageUrl: String = "file:///android_asset/map/index.html",
)

var mapGlobalConfig = MapGlobalConfig()
