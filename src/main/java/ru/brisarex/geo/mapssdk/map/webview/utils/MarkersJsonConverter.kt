/*
 * Builds the cluster markers JSON for the page and registers each marker's image with the web
 * view's scheme handler.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils

import com.google.gson.Gson
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.mapssdk.map.webview.MarkerSchemeHandler

/**
 * A cluster's markers as JSON, each with its image registered in the scheme handler.
 */
class MarkersJsonConverter {
    private val gson = Gson()

    fun convert(markers: List<MarkerEntity>, schemeHandler: MarkerSchemeHandler): String = gson.toJson(markers.map {
        val image = schemeHandler.imageConverter.convert(it.imageSrc, it.id, it.alignment)
        // markerId is the handler's number, which the page uses in the image URL, not the entity
        // id. Converting the same ids again keeps their numbers.
        mapOf("location" to it.coordinates, "image" to image, "markerId" to schemeHandler.addMarker(it.id, image.imageKey))
    })
}
