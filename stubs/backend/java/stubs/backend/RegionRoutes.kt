/*
 * Service urls are joined to this server's base url on a copy, so backend.json's paths stay as
 * written.
 */
package stubs.backend

import com.google.gson.JsonArray

/**
 * Part of the backend stand-in (see BackendServer): the regions with their names, and each region's cities (maps)
 * and services, as backend.json keeps them under the region id (a service's page path is answered on this server,
 * with a link to its "rules" page); a region without cities or services has empty lists. These answers need no
 * session, and the names come in the one language the data file has, whatever language is asked for.
 */
internal fun BackendServer.regionRoutes() {
    fun ofRegion(name: String, call: BackendServer.Call) = data[name].asJsonObject[call.vars["region"]] ?: JsonArray()

    route("GET", "regions/{language}", signed = false, regional = false) {
        val names = data["regionNames"].asJsonObject
        mapOf("status" to 0, "data" to data["regions"].asJsonArray.map { mapOf("id" to it.asInt, "name" to names[it.asString]?.asString) })
    }
    route("GET", "map/list/{language}", false) { call -> mapOf("status" to 0, "data" to ofRegion("maps", call)) }
    route("GET", "service/list/{language}", false) { call ->
        val services = ofRegion("services", call).asJsonArray.map { it.asJsonObject.deepCopy().apply { addProperty("url", url + get("url").asString) } }
        mapOf("status" to 0, "data" to services)
    }
}
