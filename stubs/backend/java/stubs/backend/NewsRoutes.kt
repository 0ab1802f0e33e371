/*
 * With news ids 9, 7 and 5, id 7 with limit 5 gives a page of 5 alone.
 */
package stubs.backend

import com.google.gson.JsonObject

/**
 * Part of the backend stand-in (see BackendServer): news, newest (highest id) first: a list page of up to {limit} ids below {id} (0: from the newest), the ids of the
 * pinned ones, and one item by id.
 */
internal fun BackendServer.newsRoutes() {
    fun news() = list("news").sortedByDescending { it["id"].asInt }
    fun ids(items: List<JsonObject>) = items.map { mapOf("id" to it["id"].asInt) }

    route("GET", "news/list/{id}/{limit}") { call ->
        val before = call.vars["id"]!!.toInt().takeIf { it != 0 } ?: Int.MAX_VALUE
        val page = news().filter { it["id"].asInt < before }.take(call.vars["limit"]!!.toInt())
        mapOf("status" to 0, "newsList" to ids(page))
    }
    route("GET", "news/pinned/list") {
        mapOf("status" to 0, "newsPinnedList" to ids(news().filter { it["pinned"].asBoolean }))
    }
    route("GET", "news/{id}") { call ->
        val item = news().firstOrNull { it["id"].asInt == call.vars["id"]!!.toInt() }
        if (item == null) status(3) else mapOf("status" to 0, "news" to item)
    }
}
