/*
 * Issued cards wait in a table per server until their paid operation is finished; the table is
 * held weakly, so it goes with the server. Operation 12 gives number 9643400000000012 and vid
 * 000000000000000C. An issue's operation has no number, so its card is found by that vid, while a
 * restore's card is found by number. The state's expiry is the first ten characters of expDate.
 */
package stubs.backend

import com.google.gson.JsonObject

/**
 * Part of the backend stand-in (see BackendServer): virtual cards put on a phone. A restore of one of the user's cards
 * is an operation (created, 17); finishing it (written, 1) hands out the card's image as backend.json keeps it under
 * "card": vid, expiry, files in hex. An issue of a new card (profile in "type", colour in "cardId", PIN in "record") is
 * an operation to pay on its page (17, then paid 18), handed out as http://app.payments.example@127.0.0.1:port/pay/{id}
 * (the user part keeps the payment host that the issue screen looks for); finishing the paid operation makes the card
 * the user's (status 200, a copy of the first card's image under its own vid and number). A card not the user's
 * answers status 3, a finish of an operation not waiting status 4, the card of an operation not finished status 4.
 * The state of a virtual card (card/state with its number) is its status and expiry.
 */
internal fun BackendServer.virtualCardRoutes() {
    route("POST", "card/restore") { call ->
        val card = list("virtualCards").firstOrNull {
            it["number"].asString == call.body!!["number"]?.asString && it["user"].asInt == call.session!!.userId
        }
        if (card == null) status(3) else mapOf("status" to 0, "data" to mapOf("operation" to mapOf("id" to newOperation(RESTORE, card["number"].asString, null, 0).id)))
    }
    route("POST", "card/issue") { call ->
        val profile = list("profiles").firstOrNull { it["id"].asInt == call.body!!["type"]?.asInt }
        if (profile == null) status(3) else {
            val op = newOperation(BackendServer.ISSUE, "", null, profile["issuePrice"].asInt)
            val number = "96434%011d".format(op.id)
            val template = list("virtualCards").first()
            issuing[op.id] = JsonObject().apply {
                addProperty("number", number)
                addProperty("pin", call.body!!["record"]?.asString ?: "")
                addProperty("profile", profile["id"].asInt)
                addProperty("status", 200)
                addProperty("user", call.session!!.userId)
                add("data", template["data"])
                add("updated", template["updated"])
                add("card", template["card"].deepCopy().asJsonObject.apply { addProperty("vid", "%016X".format(op.id)) })
            }
            mapOf("status" to 0, "data" to mapOf("operation" to mapOf("id" to op.id, "url" to url.replace("://", "://app.payments.example@") + "pay/${op.id}")))
        }
    }
    route("POST", "operation/finish/{id}") { call ->
        val op = operations[call.vars["id"]!!.toInt()]
        when {
            op == null -> status(3)
            op.type == RESTORE && op.status == BackendServer.CREATED -> status(0).also { op.status = BackendServer.WRITTEN }
            op.type == BackendServer.ISSUE && op.status == BackendServer.PAID -> status(0).also {
                op.status = BackendServer.WRITTEN
                data["virtualCards"].asJsonArray.add(issuing.remove(op.id))
            }
            else -> status(4)
        }
    }
    route("GET", "operation/card/{id}") { call ->
        val op = operations[call.vars["id"]!!.toInt()]
        val vid = op?.let { "%016X".format(it.id) }
        val card = list("virtualCards").firstOrNull { it["number"].asString == op?.number || it["card"].asJsonObject["vid"].asString == vid }
        when {
            op == null || card == null -> status(3)
            op.type !in listOf(RESTORE, BackendServer.ISSUE) || op.status != BackendServer.WRITTEN -> status(4)
            else -> mapOf("status" to 0, "data" to image(card))
        }
    }
}

private const val RESTORE = 3

private val BackendServer.issuing get() = pending.getOrPut(this) { HashMap() }

private val pending = java.util.WeakHashMap<BackendServer, HashMap<Int, JsonObject>>()

/** The state of the virtual card [number] (card/state), or null for any other card. */
internal fun BackendServer.virtualCardState(number: String) = list("virtualCards").firstOrNull { it["number"].asString == number }?.let {
    val description = "Status ${it["status"].asInt}, valid till ${it["card"].asJsonObject["expDate"].asString.take(10)}"
    mapOf("status" to 0, "data" to mapOf("state" to mapOf("number" to number, "description" to description)))
}

private fun BackendServer.image(card: JsonObject): Map<String, Any?> {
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
