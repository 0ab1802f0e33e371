/*
 * Adds the account endpoints to this BackendServer's routes. Pending sign-ups, removed devices and
 * payment methods live in sets and maps local to this call, while new users and profile edits
 * change the shared data tree in place.
 */
package stubs.backend

import com.google.gson.JsonObject

/**
 * Part of the backend stand-in: accounts. Sign-up mails a code (backend.json's signupCode) to the e-mail; confirming
 * it opens the account of that e-mail, or a new one, with a public key. A user's devices are the one backend.json
 * names and those that logged in; removing one ends its sessions. Profile fields (email, email-news), saved payment
 * methods and feedback belong to the session's user. A taken e-mail answers status 1, a wrong code 4, an unknown id 3.
 */
internal fun BackendServer.accountRoutes() {
    val pending = HashSet<String>()
    val removedDevices = HashSet<String>()
    val paymethods = data["paymethods"].asJsonObject.entrySet()
        .associate { (user, items) -> user.toInt() to items.asJsonArray.map { it.asJsonObject }.toMutableList() }.toMutableMap()
    fun user(id: Int) = list("users").firstOrNull { it["id"].asInt == id }
    fun devices(userId: Int) = (listOfNotNull(user(userId)?.get("device")?.asString) +
        sessions.values.filter { it.userId == userId && it.device.isNotEmpty() }.map { it.device }).distinct() - removedDevices

    route("POST", "app/signup", false) { call ->
        val email = call.body!!["email"].asString
        if ("@" !in email) status(3) else status(0).also { pending += email }
    }
    route("POST", "app/signup/confirm", false) { call ->
        val email = call.body!!["email"].asString
        when {
            email !in pending -> status(3)
            call.body["code"].asString != data["signupCode"].asString -> status(4)
            else -> {
                pending -= email
                val account = list("users").firstOrNull { it["email"].asString == email } ?: JsonObject().apply {
                    addProperty("id", list("users").maxOf { it["id"].asInt } + 1)
                    addProperty("email", email)
                    data["users"].asJsonArray.add(this)
                }
                mapOf("status" to 0, "userId" to account["id"].asInt, "publicKey" to "pk-" + account["id"].asInt)
            }
        }
    }
    route("GET", "profile/{field}") { call ->
        val value = user(call.session!!.userId)?.get(call.vars["field"])
        mapOf("status" to 0, "value" to value?.takeUnless { it.isJsonNull }?.asString)
    }
    route("POST", "profile/{field}") { call ->
        val account = user(call.session!!.userId) ?: return@route status(3)
        val value = call.body!!["value"].asString
        if (call.vars["field"] == "email" && list("users").any { it !== account && it["email"].asString == value }) status(1)
        else status(0).also { account.addProperty(call.vars["field"], value) }
    }
    route("GET", "app/list") { call -> mapOf("status" to 0, "data" to devices(call.session!!.userId).map { mapOf("id" to it) }) }
    route("POST", "app/remove") { call ->
        val id = call.body!!["id"].asString
        if (id !in devices(call.session!!.userId)) status(3)
        else status(0).also { removedDevices += id; sessions.values.removeIf { it.device == id } }
    }
    route("GET", "paymethod/list") { call -> mapOf("status" to 0, "data" to paymethods[call.session!!.userId].orEmpty()) }
    route("POST", "paymethod/remove") { call ->
        val removed = paymethods[call.session!!.userId]?.removeIf { it["id"].asString == call.body!!["id"].asString } == true
        status(if (removed) 0 else 3)
    }
    route("GET", "feedback/subject/list") { mapOf("status" to 0, "data" to list("feedbackSubjects")) }
    route("POST", "feedback") { call ->
        if (call.body!!["message"]?.asString.isNullOrBlank()) status(3) else status(0).also { feedback += call.body }
    }
}
