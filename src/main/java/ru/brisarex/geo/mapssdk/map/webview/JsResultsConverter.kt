/*
 * Turns the page's JSON answers to coordinate queries into ScreenLocation or LatLon values.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.google.gson.Gson
import com.google.gson.JsonParseException
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.ScreenLocation

/**
 * Reads the page's answers to the coordinate queries; null when the answer does not parse.
 */
class JsResultsConverter {
    private val gson = Gson()

    fun parseScreenLocation(json: String): ScreenLocation? = parse(json, ScreenLocation::class.java)

    fun parseCoordinates(json: String): LatLon? = parse(json, LatLon::class.java)

    private fun <T> parse(json: String, type: Class<T>): T? =
        try {
            // Only JsonParseException, which also covers Gson's syntax errors, is caught. An
            // answer of null also gives null.
            gson.fromJson(json, type)
        } catch (e: JsonParseException) {
            null
        }
}
