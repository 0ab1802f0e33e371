package stubs.backend

/**
 * Part of the backend stand-in (see BackendServer): virtual cards put on a phone again. A restore of one of the user's cards is an operation (created, 17); finishing
 * it (written, 1) hands out the card's image as backend.json keeps it under "card": vid, expiry, files in hex.
 * A card not the user's answers status 3, a finish of an operation not waiting status 4, the card of an operation
 * not finished status 4.
 */
internal fun BackendServer.virtualCardRoutes() {
    route("POST", "card/restore") { call ->
        val card = list("virtualCards").firstOrNull {
            it["number"].asString == call.body!!["number"]?.asString && it["user"].asInt == call.session!!.userId
        }
        if (card == null) status(3) else mapOf("status" to 0, "data" to mapOf("operation" to mapOf("id" to newOperation(RESTORE, card["number"].asString, null, 0).id)))
    }
    route("POST", "operation/finish/{id}") { call ->
        val op = operations[call.vars["id"]!!.toInt()]
        when {
            op == null -> status(3)
            op.status != BackendServer.CREATED -> status(4)
            else -> status(0).also { op.status = BackendServer.WRITTEN }
        }
    }
    route("GET", "operation/card/{id}") { call ->
        val op = operations[call.vars["id"]!!.toInt()]
        val card = list("virtualCards").firstOrNull { it["number"].asString == op?.number }
        when {
            op == null || card == null -> status(3)
            op.type != RESTORE || op.status != BackendServer.WRITTEN -> status(4)
            else -> mapOf("status" to 0, "data" to image(card))
        }
    }
}

private const val RESTORE = 3

private fun BackendServer.image(card: com.google.gson.JsonObject): Map<String, Any?> {
    val image = card["card"].asJsonObject
    val files = image["files"].asJsonObject
    fun file(name: String) = mapOf("data" to hex(files[name].asString))
    return mapOf(
        "vid" to image["vid"].asString, "number" to card["number"].asString, "profile" to card["profile"].asInt,
        "expDate" to image["expDate"].asString, "file3F00" to file("3F00"),
        "file5F01" to mapOf("records" to files["5F01"].asJsonArray.map { hex(it.asString) }),
        "file5F02" to file("5F02"), "file5F03" to file("5F03"), "token" to image["token"].asString, "type" to image["type"].asInt,
    )
}
