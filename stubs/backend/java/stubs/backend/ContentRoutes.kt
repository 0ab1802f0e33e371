/*
 * Contacts of an unknown region answer status 0 with null data.
 */
package stubs.backend

import com.google.gson.JsonArray

/**
 * Part of the backend stand-in (see BackendServer): the service points of each city (map) of a region, and the region's support contacts,
 * as backend.json keeps them under the region id; an unknown city answers status 3.
 */
internal fun BackendServer.contentRoutes() {
    route("GET", "map/{id}/{language}", false) { call ->
        val points = data["points"].asJsonObject[call.vars["region"]]?.asJsonObject?.get(call.vars["id"]) as? JsonArray
        if (points == null) status(3) else mapOf("status" to 0, "data" to points)
    }
    route("GET", "app/contact", false) { call ->
        mapOf("status" to 0, "data" to data["contacts"].asJsonObject[call.vars["region"]])
    }
}
