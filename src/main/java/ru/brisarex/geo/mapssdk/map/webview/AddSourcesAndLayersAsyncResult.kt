/*
 * Holds the Base64-encoded sources and layers strings passed from background conversion to the map
 * command.
 */
package ru.brisarex.geo.mapssdk.map.webview

internal data class AddSourcesAndLayersAsyncResult(
    val sources: String,
    val layers: String,
)
