/*
 * Paging goes by id alone: with ids 9, 7, 5 and 3, after 7 with limit 2 gives 5 and 3.
 */
package stubs.backend

/**
 * Part of the backend stand-in: a transport card's operations and trips. Operations are listed newest first, the
 * user's all or one card's; a list starts after the operation with the given id (0: from the newest) and holds at
 * most the limit. Trips are backend.json's "trips" of the card.
 */
internal fun BackendServer.cardRoutes() {
    fun page(ops: List<BackendServer.Operation>, call: BackendServer.Call): Any {
        val after = call.vars["id"]!!.toInt()
        val newest = ops.sortedByDescending { it.id }.dropWhile { after != 0 && it.id >= after }
        return mapOf("status" to 0, "data" to newest.take(call.vars["limit"]!!.toInt()).map { operation(it) })
    }
    route("GET", "operation/list/{id}/{limit}") { call -> page(operations.values.filter { it.sector != null }, call) }
    route("GET", "operation/list/{number}/{id}/{limit}") { call -> page(operations.values.filter { it.number == call.vars["number"] }, call) }
    route("GET", "trip/list/{number}") { call ->
        mapOf("status" to 0, "data" to list("trips").filter { it["number"].asString == call.vars["number"] })
    }
}
