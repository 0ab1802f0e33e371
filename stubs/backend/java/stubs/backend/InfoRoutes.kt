/*
 * Favourites live only in this server's memory, filled from backend.json at start, so changes last
 * until it stops. A position is clamped into the list, so 9 in a list of three cards appends. An
 * edit removes the card first, so its position counts among the other cards.
 */
package stubs.backend

/**
 * Part of the backend stand-in (see BackendServer): FAQ, favourite cards, offer and regulations links, and banners. Each user's favourites start as backend.json
 * lists them and are changed by add, remove, edit (move to a position, counted from 0) and reorder; a card not in
 * the list answers status 3, a card added twice status 1, an order that is not the list's cards status 4.
 */
internal fun BackendServer.infoRoutes() {
    val favorites = data["favorites"].asJsonObject.entrySet()
        .associate { (user, cards) -> user.toInt() to cards.asJsonArray.map { it.asString }.toMutableList() }.toMutableMap()
    fun cards(call: BackendServer.Call) = favorites.getOrPut(call.session!!.userId) { mutableListOf() }
    fun MutableList<String>.put(number: String, call: BackendServer.Call) =
        add(call.body!!["position"]?.asInt?.coerceIn(0, size) ?: size, number)

    route("GET", "faq/list") { mapOf("status" to 0, "data" to mapOf("faqs" to list("faq"))) }
    route("GET", "faq/{id}") { call ->
        val faq = list("faq").firstOrNull { it["id"].asInt == call.vars["id"]!!.toInt() }
        if (faq == null) status(3) else mapOf("status" to 0, "data" to mapOf("faq" to faq))
    }
    route("GET", "favorite/list") { call -> mapOf("status" to 0, "favoriteCards" to cards(call).map { mapOf("number" to it) }) }
    route("POST", "favorite/list") { call ->
        val order = call.body!!["numbers"].asJsonArray.map { it.asString }
        val list = cards(call)
        if (order.sorted() != list.sorted()) status(4) else status(0).also { list.clear(); list.addAll(order) }
    }
    route("POST", "favorite/add") { call ->
        val number = call.body!!["number"].asString
        val list = cards(call)
        if (number in list) status(1) else status(0).also { list.put(number, call) }
    }
    route("POST", "favorite/remove") { call -> status(if (cards(call).remove(call.body!!["number"].asString)) 0 else 3) }
    route("POST", "favorite/edit") { call ->
        val number = call.body!!["number"].asString
        val list = cards(call)
        if (!list.remove(number)) status(3) else status(0).also { list.put(number, call) }
    }
    route("GET", "app/offer", false) { mapOf("status" to 0, "data" to mapOf("url" to data["offer"].asString)) }
    route("GET", "app/regulations", false) { mapOf("status" to 0, "data" to mapOf("url" to data["regulations"].asString)) }
    route("GET", "banner/list/{map}", false) { call ->
        mapOf("status" to 0, "data" to list("banners").filter { it["map"].asInt == call.vars["map"]!!.toInt() }.map { mapOf("id" to it["id"].asInt) })
    }
    route("GET", "banner/{id}/{language}", false) { call ->
        val html = list("banners").firstOrNull { it["id"].asInt == call.vars["id"]!!.toInt() }
            ?.get("html")?.asJsonObject?.get(call.vars["language"])?.asString
        if (html == null) status(3) else mapOf("status" to 0, "data" to mapOf("id" to call.vars["id"]!!.toInt(), "html" to html))
    }
}
