/*
 * STAND-IN, not the real backend: the panic service's server can't be had here, so this small
 * in-memory server answers the API of ../shared/NOTES.md on 127.0.0.1 for the tests and the start
 * (JDK HttpServer and org.json). It checks passwords, issues and checks bearer tokens, keeps the
 * panics with their targets, coordinates, end reasons and a 30-minute expiry, extends a re-triggered
 * one and lists the active ones to responders. Nothing outlives the process.
 */
package co.za.valretra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn : AutoCloseable {
    class User(val email: String, val password: String, val fullName: String, val role: String)

    class Panic(val id: String, val user: User, val lat: Double?, val lng: Double?, val types: List<String>, @Volatile var expiresAt: Instant) {
        @Volatile var endReason: String? = null
    }

    val users = listOf(
        User("thandi@example.co.za", "civilian-1", "Thandi Mokoena", "CIVILIAN"),
        User("pieter@example.co.za", "civilian-2", "Pieter van Wyk", "CIVILIAN"),
        User("responder@example.co.za", "responder-1", "Sipho Dlamini", "RESPONDER"),
    )
    /** Every panic raised, ended ones too; the tests read it while the server writes it. */
    val panics = CopyOnWriteArrayList<Panic>()
    private val tokens = mutableMapOf<String, User>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            400 to error("Bad request: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val call = "${exchange.requestMethod} ${exchange.requestURI.path}"
        if (call == "POST /auth/login") {
            val user = users.find { it.email.equals(body.optString("email"), ignoreCase = true) && it.password == body.optString("password") }
                ?: return 401 to error("Wrong email or password")
            val token = UUID.randomUUID().toString()
            tokens[token] = user
            return 200 to JSONObject().put("token", token)
                .put("user", JSONObject().put("email", user.email).put("full_name", user.fullName).put("role", user.role))
        }
        val user = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return 401 to error("Sign in first")
        val now = Instant.now()
        val active = panics.filter { it.endReason == null && it.expiresAt > now }
        return when (call) {
            "POST /panic" -> {
                if (user.role != "CIVILIAN") return 403 to error("Only civilians can raise a panic")
                val expiresAt = now.plus(LIFETIME).truncatedTo(ChronoUnit.MILLIS)
                val listed = body.optJSONArray("responder_types") ?: JSONArray()
                val types = listOfNotNull(if (body.isNull("responder_type")) null else body.getString("responder_type")) +
                    List(listed.length()) { listed.getString(it) }
                val panic = active.find { it.user == user }?.also { it.expiresAt = expiresAt }
                    ?: Panic("bc-${panics.size + 1}", user, body.double("lat"), body.double("lng"), types, expiresAt).also { panics += it }
                200 to JSONObject().put("broadcast_id", panic.id).put("expires_at", panic.expiresAt.toString())
            }
            "POST /panic/end" -> {
                val reason = body.optString("reason").trim()
                if (reason.isEmpty()) return 400 to error("Give a reason to end the panic")
                val panic = active.find { it.user == user } ?: return 404 to error("No active panic")
                panic.endReason = reason
                200 to JSONObject().put("ok", true)
            }
            "GET /panics/active" -> {
                if (user.role != "RESPONDER") return 403 to error("Only responders can list panics")
                200 to JSONObject().put("panics", JSONArray(active.map { p ->
                    JSONObject().put("id", p.id).put("full_name", p.user.fullName)
                        .put("lat", p.lat ?: JSONObject.NULL).put("lng", p.lng ?: JSONObject.NULL)
                        .put("responder_types", JSONArray(p.types)).put("expires_at", p.expiresAt.toString())
                }))
            }
            else -> 404 to error("No such call: $call")
        }
    }

    private fun JSONObject.double(name: String) = if (isNull(name)) null else getDouble(name)

    companion object {
        val LIFETIME: Duration = Duration.ofMinutes(30)
    }
}
