/*
 * Picks a route by the highest number of literal segments matched, checks the token and signature
 * on signed routes, and answers the handler's map as JSON with HTTP 200 whatever its status code.
 * Unknown paths, and regions not listed in the data, get 404. Sessions, operations, last seen
 * sector images and the parsed backend.json tree are kept in memory and change with each request
 * until close stops the server.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the app's backend REST server, which can't be had here: a small HTTP server on 127.0.0.1 (free port)
 * in the same JVM, keeping its own state (sessions, cards, operations) for the ApiService endpoints that the app's
 * jobs call. Its first data is read from backend.json beside it.
 *
 * Rules it keeps, as the app's code implies them:
 * - Login hands out a token and an AES key; a login that names a public key must name the user's.
 *   Authenticated paths end in /{token}/{signature}; the signature is the
 *   hex HMAC-SHA256, under that key, of the path's other variables joined (a card field name signed in plain).
 *   An unknown token answers status 6 (session to refresh), a wrong signature status 2.
 * - Encrypted values are AES/CBC/PKCS7 under the session key with the first 16 bytes of SHA-256(key) as IV.
 * - A transport card sector is a 64-byte image: bytes 0..3 the balance in kopecks (big-endian), bytes 43..47 a write
 *   counter that each image the server issues raises by one. A card and its sector travel in one path segment as
 *   "uid-hex.image-base64url.cardId.sector".
 * - A purchase is an operation: created (17), paid on its payment page (18), written once the card shows the image
 *   the server issued for it (1). Its payment page is handed out as http://pay.transit.example@127.0.0.1:port/pay/{id}:
 *   the user part of the URL keeps the name of the payment host that the app looks for, the connection goes here.
 *   The page links to its finish.html (paid) and to a bank app (bankapp://pay?operation={id}).
 * - A card's sector asked for by its number travels as "number.sector"; the answer is computed from the sector image
 *   the server saw last for that card (none: balance 0). A number the server doesn't know answers status 7.
 */
class BackendServer : AutoCloseable {
    internal val gson = Gson()
    internal val data: JsonObject = gson.fromJson(
        javaClass.getResource("backend.json")!!.readText(), JsonObject::class.java)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = mutableListOf<Route>()
    internal val sessions = HashMap<String, Session>()
    private val random = SecureRandom()
    private var nextOperation = 100
    private val lastImages = HashMap<Pair<String, Int>, ByteArray>()

    val operations = LinkedHashMap<Int, Operation>()

    /** While set, no request is answered: each connection closes unanswered, as on a phone with no network. */
    @Volatile
    var offline = false

    val url: String get() = "http://127.0.0.1:${http.address.port}/"
    private val payUrl get() = url.replace("://", "://pay.transit.example@")

    class Session(val key: ByteArray, val userId: Int, val device: String = "")

    /** Feedback the app sent, as it came. */
    val feedback = mutableListOf<JsonObject>()

    class Operation(
        val id: Int, val type: Int, val number: String, val sector: Int?, val amount: Int,
        var status: Int = CREATED, var image: ByteArray? = null,
    )

    internal class Call(val vars: Map<String, String>, val body: JsonObject?, val session: Session?)

    private class Route(val method: String, pattern: String, val signed: Boolean, val handler: (Call) -> Any) {
        val parts = pattern.split("/")

        /** The number of literal segments matched, or -1; literal segments win over variables, an empty segment matches none. */
        fun score(method: String, path: List<String>) =
            if (method != this.method || path.size != parts.size) -1
            else parts.zip(path).fold(0) { n, (p, s) ->
                when {
                    n < 0 -> n
                    p.startsWith("{") -> if (s.isEmpty()) -1 else n
                    p == s -> n + 1
                    else -> -1
                }
            }
    }

    init {
        route("POST", "app/login", false) { login(it) }
        route("GET", "card/data/{number}") { cardData(it.vars["number"]!!, null) }
        route("GET", "card/data/{number}/{updated}") { cardData(it.vars["number"]!!, it.vars["updated"]) }
        route("GET", "card/field/{name}") { cardField(it) }
        route("GET", "card/color/{id}") { call ->
            val color = list("colors").firstOrNull { it["id"].asInt == call.vars["id"]!!.toInt() }
            if (color == null) status(3) else mapOf("status" to 0, "color" to color)
        }
        route("GET", "card/profile/list") { mapOf("status" to 0, "data" to list("profiles").map { profile(it) }) }
        route("GET", "card/profile/{id}") { call ->
            val p = list("profiles").firstOrNull { it["id"].asInt == call.vars["id"]!!.toInt() }
            if (p == null) status(3) else mapOf("status" to 0, "data" to profile(p))
        }
        route("GET", "card/list") { call ->
            val cards = list("virtualCards").filter { it["user"].asInt == call.session!!.userId }
                .map { mapOf("number" to it["number"].asString, "profile" to it["profile"].asInt, "status" to it["status"].asInt) }
            mapOf("status" to 0, "data" to mapOf("cards" to cards))
        }
        route("POST", "card/status") { call -> cardStatus(call.body!!) }
        route("GET", "card/keys/{type}/{data}/{sector}") { call ->
            val key = transportSector(call.vars["data"]!!, call.vars["sector"]!!.toInt())?.get("key")?.asString
            mapOf("status" to 0, "data" to mapOf("cardKey" to key?.let { mapOf("key" to hex(it), "sector" to call.vars["sector"]!!.toInt()) }))
        }
        route("GET", "card/options/{card}") { call -> sectorCall(call.vars["card"]!!) { number, sector, image -> options(number, sector, image) } }
        route("GET", "card/state/{card}") { call -> virtualCardState(call.vars["card"]!!) ?: sectorCall(call.vars["card"]!!) { number, _, image -> state(number, image) } }
        route("GET", "card/sync/{card}") { call -> sectorCall(call.vars["card"]!!) { number, sector, image -> sync(number, sector, image) } }
        route("POST", "card/purchase") { call -> purchase(call.body!!) }
        route("GET", "operation/{id}") { call ->
            val op = operations[call.vars["id"]!!.toInt()]
            if (op == null) status(3) else mapOf("status" to 0, "data" to operation(op))
        }
        infoRoutes()
        newsRoutes()
        virtualCardRoutes()
        regionRoutes()
        contentRoutes()
        accountRoutes()
        cardRoutes()
    }

    fun start(): BackendServer {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        return this
    }

    override fun close() = http.stop(0)

    /** Decrypts a value as the app's session cipher does; tests use it to read what the app sent. */
    fun aes(mode: Int, key: ByteArray, value: ByteArray): ByteArray {
        val iv = MessageDigest.getInstance("SHA-256").digest(key).copyOf(16)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(value)
        }
    }

    internal fun route(method: String, path: String, signed: Boolean = true, regional: Boolean = true, handler: (Call) -> Any) {
        routes += Route(method, (if (regional) "{region}/" else "") + path + if (signed) "/{token}/{signature}" else "", signed, handler)
    }

    private fun handle(exchange: HttpExchange) {
        if (offline) return
        val segments = exchange.requestURI.rawPath.trim('/').split("/")
            .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        if (segments.firstOrNull() == "pay") return payPage(exchange, segments)
        if (segments.firstOrNull() == "services") {
            val more = if (segments.size == 2) " <a href=\"${segments[1]}/rules\">Rules</a>" else ""
            return reply(exchange, 200, "text/html", "<html><body>${segments.joinToString(" ")}$more</body></html>")
        }
        val route = routes.maxByOrNull { it.score(exchange.requestMethod, segments) }
            ?.takeIf { it.score(exchange.requestMethod, segments) >= 0 }
        val region = segments.first().toIntOrNull()
        if (route == null || route.parts[0] == "{region}" && data["regions"].asJsonArray.none { it.asInt == region }) {
            return reply(exchange, 404, "text/plain", "no such endpoint")
        }
        val vars = route.parts.zip(segments).filter { it.first.startsWith("{") }
            .associate { it.first.trim('{', '}') to it.second }
        val body = exchange.requestBody.readBytes().takeIf { it.isNotEmpty() }
            ?.let { gson.fromJson(String(it), JsonObject::class.java) }
        val result = if (route.signed) {
            val session = sessions[vars["token"]]
            when {
                session == null -> status(6)
                !signed(route, vars, session) -> status(2)
                else -> route.handler(Call(vars, body, session))
            }
        } else route.handler(Call(vars, body, null))
        reply(exchange, 200, "application/json", gson.toJson(result))
    }

    private fun signed(route: Route, vars: Map<String, String>, session: Session): Boolean {
        val signedValues = route.parts.filter { it.startsWith("{") }.map { it.trim('{', '}') }
            .filter { it != "token" && it != "signature" }
            .map { name ->
                val value = vars[name]!!
                if (name == "name" && route.parts.contains("field")) plainField(value, session) ?: return false else value
            }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(session.key, "HmacSHA256")) }
        val expected = mac.doFinal(signedValues.joinToString("").toByteArray()).joinToString("") { "%02X".format(it) }
        return expected.equals(vars["signature"], ignoreCase = true)
    }

    private fun plainField(value: String, session: Session) =
        runCatching { String(aes(Cipher.DECRYPT_MODE, session.key, Base64.getDecoder().decode(value))) }.getOrNull()

    private fun reply(exchange: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    internal fun status(code: Int) = mapOf("status" to code)

    internal fun list(name: String) = data[name].asJsonArray.map { it.asJsonObject }

    internal fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun profile(p: JsonObject) = mapOf(
        "id" to p["id"].asInt, "period" to p["period"].asInt, "issuePrice" to p["issuePrice"].asInt,
        "extendPrice" to p["extendPrice"].asInt,
        "color" to list("colors").firstOrNull { it["id"].asInt == p["color"].asInt },
    )

    private fun login(call: Call): Any {
        val userId = call.body?.get("userId")?.asInt ?: 0
        val user = list("users").firstOrNull { it["id"].asInt == userId }
        if (userId != 0 && user == null) return status(3)
        if (call.body?.get("publicKey")?.let { user?.get("publicKey") != it } == true) return status(2)
        val key = ByteArray(32).also { random.nextBytes(it) }
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(key, userId, call.body?.get("deviceId")?.asString.orEmpty())
        return mapOf("status" to 0, "token" to token, "key" to Base64.getEncoder().encodeToString(key), "features" to data["features"])
    }

    private fun cardData(number: String, updated: String?): Any {
        val card = list("virtualCards").firstOrNull { it["number"].asString == number } ?: return status(3)
        if (updated != null && updated == card["updated"].asString) return status(7)
        return mapOf("status" to 0, "data" to card["data"].asString, "updated" to card["updated"].asString)
    }

    private fun cardField(call: Call): Any {
        val name = plainField(call.vars["name"]!!, call.session!!)
        val value = data["fields"].asJsonObject[name]?.asString ?: return status(3)
        val encrypted = aes(Cipher.ENCRYPT_MODE, call.session.key, gson.toJson(mapOf("data" to value)).toByteArray())
        return mapOf("status" to 0, "value" to Base64.getEncoder().encodeToString(encrypted))
    }

    private fun cardStatus(body: JsonObject): Any {
        val card = list("virtualCards").firstOrNull {
            it["number"].asString == body["number"]?.asString && it["pin"].asString == body["pin"]?.asString
        } ?: return status(3)
        return mapOf("status" to 0, "data" to mapOf("state" to mapOf("number" to card["number"].asString, "description" to "status ${card["status"].asInt}")))
    }

    private fun transportCard(uid: String) = list("transportCards").firstOrNull { it["uid"].asString.equals(uid, true) }

    private fun transportSector(uid: String, sector: Int) =
        transportCard(uid)?.get("sectors")?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it["sector"].asInt == sector }

    /** Runs a sector call on "uid-hex.image-base64url.cardId.sector", after noting a written operation. */
    private fun sectorCall(card: String, block: (String, Int, ByteArray) -> Any): Any {
        val parts = card.split(".")
        if (parts.size == 2) {
            val sector = parts[1].toIntOrNull() ?: return status(4)
            val known = list("transportCards").firstOrNull { it["number"].asString == parts[0] } ?: return status(7)
            if (transportSector(known["uid"].asString, sector) == null) return status(7)
            return block(parts[0], sector, lastImages[parts[0] to sector] ?: ByteArray(48))
        }
        if (parts.size != 4) return status(4)
        val sector = parts[3].toIntOrNull() ?: return status(4)
        val number = transportCard(parts[0])?.get("number")?.asString ?: return status(3)
        if (transportSector(parts[0], sector) == null) return status(3)
        val image = runCatching { Base64.getUrlDecoder().decode(parts[1]) }.getOrNull()?.takeIf { it.size >= 48 } ?: return status(4)
        operations.values.filter { it.number == number && it.sector == sector && it.status == PAID }
            .filter { op -> op.image?.copyOfRange(43, 48)?.contentEquals(image.copyOfRange(43, 48)) == true }
            .forEach { it.status = WRITTEN }
        lastImages[number to sector] = image
        return block(number, sector, image)
    }

    private fun waiting(number: String, sector: Int) =
        operations.values.firstOrNull { it.number == number && it.sector == sector && it.status == PAID }

    private fun options(number: String, sector: Int, image: ByteArray): Any {
        val op = waiting(number, sector)
        val topUp = data["topUp"].asJsonObject
        return mapOf("status" to 0, "data" to mapOf("options" to mapOf(
            "sync" to if (op != null) 1 else 0,
            "activeOperation" to op?.let { mapOf("id" to it.id, "type" to it.type) },
            "availableOperations" to listOf(mapOf("type" to topUp["type"].asInt, "min" to topUp["min"].asInt, "max" to topUp["max"].asInt)),
        )))
    }

    private fun state(number: String, image: ByteArray) = mapOf("status" to 0, "data" to mapOf("state" to mapOf(
        "number" to number, "description" to "Баланс: %.2f ₽".format(balance(image) / 100.0))))

    private fun sync(number: String, sector: Int, image: ByteArray): Any {
        val op = waiting(number, sector) ?: return mapOf("status" to 0, "data" to mapOf("update" to mapOf("type" to 0, "number" to number)))
        val next = image.copyOf()
        val balance = balance(image) + op.amount
        for (i in 0..3) next[i] = (balance shr (24 - 8 * i)).toByte()
        var carry = 1
        for (i in 47 downTo 43) {
            val v = (next[i].toInt() and 0xFF) + carry
            next[i] = v.toByte()
            carry = v shr 8
        }
        op.image = next
        return mapOf("status" to 0, "data" to mapOf("update" to mapOf("type" to op.type, "number" to number, "id" to op.id, "image" to next)))
    }

    private fun balance(image: ByteArray) = (0..3).fold(0) { v, i -> (v shl 8) or (image[i].toInt() and 0xFF) }

    private fun purchase(body: JsonObject): Any {
        val uid = body["key"]?.asString ?: return status(4)
        val sector = body["zone"]?.asInt ?: return status(4)
        val number = transportCard(uid)?.get("number")?.asString ?: return status(3)
        val amount = body["price"]?.asInt ?: 0
        val topUp = data["topUp"].asJsonObject
        if (transportSector(uid, sector) == null) return status(3)
        if (amount < topUp["min"].asInt || amount > topUp["max"].asInt) return status(9)
        if (waiting(number, sector) != null) return status(1)
        val op = newOperation(topUp["type"].asInt, number, sector, amount)
        return mapOf("status" to 0, "data" to mapOf("createdOperation" to mapOf("id" to op.id, "url" to "${payUrl}pay/${op.id}")))
    }

    internal fun operation(op: Operation) =
        mapOf("id" to op.id, "type" to op.type, "status" to op.status, "number" to op.number, "sector" to op.sector, "amount" to op.amount)

    internal fun newOperation(type: Int, number: String, sector: Int?, amount: Int) =
        Operation(nextOperation++, type, number, sector, amount).also { operations[it.id] = it }

    /** The payment page: pay/{id} shows the sum and a link to /pay/{id}/finish.html (on the host it was asked on), which marks the operation paid. */
    private fun payPage(exchange: HttpExchange, segments: List<String>) {
        val op = segments.getOrNull(1)?.toIntOrNull()?.let { operations[it] }
            ?: return reply(exchange, 404, "text/plain", "no such operation")
        if (segments.getOrNull(2) == "finish.html" && op.status == CREATED) op.status = PAID
        val text = if (op.status == CREATED) ("<a id=\"pay\" href=\"/pay/${op.id}/finish.html\">Pay %.2f</a> " +
            "<a id=\"bank\" href=\"bankapp://pay?operation=${op.id}\">Pay in the bank app</a>").format(op.amount / 100.0)
        else "Paid"
        reply(exchange, 200, "text/html", "<html><body>$text</body></html>")
    }

    companion object {
        const val CREATED = 17
        const val PAID = 18
        const val WRITTEN = 1
        const val ISSUE = 2
    }
}
