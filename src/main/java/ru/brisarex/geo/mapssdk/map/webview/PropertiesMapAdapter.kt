/*
 * Turns a property map into a Gson JSON tree, so it nests as an object inside other JSON.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.google.gson.Gson
import com.google.gson.JsonElement

class PropertiesMapAdapter {
    private val gson = Gson()

    fun adapt(properties: Map<String, Any>): JsonElement = gson.toJsonTree(properties)
}
