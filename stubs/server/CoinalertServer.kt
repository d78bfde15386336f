// Stand-in for the app's two servers, the API and the public API, which can't be had here. It
// mails no one: the code it "sends" to an address waits in its mailbox for the run to read. It
// issues account hashes, checks codes, keeps push tokens and invites, and answers the widget rows
// of its data file. Every reply is {"state": .., "message": .., "data": ..}.
package server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Binds a free loopback port when built, so apiUrl and publicUrl are fixed from then on, but start
 * must run before any request is served. API calls read a URL-encoded POST body and the widget
 * call reads the query string, and both always answer HTTP 200, even when state is false. A hash
 * exists only after a matching code check or an anonymous start with a device id. The same e-mail
 * or device id gets the same hash for the life of the server, and update_fb and the widget rows
 * accept only such hashes.
 */
class CoinalertServer(rowsFile: File = File("stubs/server/widget_rows.json")) {

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val rows = json.fromJson(rowsFile.readText())!!
    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, String>()

    /** The last code sent to each e-mail address. */
    val mailbox = ConcurrentHashMap<String, String>()
    /** The push token of each account hash. */
    val tokens = ConcurrentHashMap<String, String>()
    /** The invite cookie that came with each account's code check. */
    val invites = ConcurrentHashMap<String, String>()

    val apiUrl get() = "http://127.0.0.1:${http.address.port}/api/"
    val publicUrl get() = "http://127.0.0.1:${http.address.port}/public/"

    private class Reply(val state: Boolean, val message: String, val data: Any)

    fun start(): CoinalertServer {
        http.createContext("/api/") { reply(it, api(it)) }
        http.createContext("/public/api/") { reply(it, widgetRows(form(it.requestURI.rawQuery))) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun api(exchange: HttpExchange): Reply {
        val form = form(exchange.requestBody.readBytes().decodeToString())
        return when (exchange.requestURI.path.removePrefix("/api/")) {
            "start" -> if (form["type"] == "4") startAnonymous(form) else sendCode(form)
            "check_code" -> checkCode(form, exchange.requestHeaders.getFirst("Set-Cookie"))
            "update_fb" -> updateToken(form)
            else -> Reply(false, "Unknown method", emptyMap<String, Any>())
        }
    }

    private fun sendCode(form: Map<String, String>): Reply {
        val email = form["email"].orEmpty()
        if (!Regex("[^@\\s]+@([\\w-]+\\.)+\\w{2,}").matches(email)) return Reply(false, "E-mail is invalid", emptyMap<String, Any>())
        mailbox[email] = "%06d".format(random.nextInt(1_000_000))
        return Reply(true, "Code sent to $email", emptyMap<String, Any>())
    }

    private fun checkCode(form: Map<String, String>, cookie: String?): Reply {
        val email = form["email"].orEmpty()
        if (mailbox[email] == null || mailbox[email] != form["code"]) return Reply(false, "Wrong code", mapOf("hash" to ""))
        val hash = accountHash(email)
        tokens[hash] = form["fb_token"].orEmpty()
        cookie?.let { invites[hash] = it }
        return Reply(true, "Logged in", mapOf("hash" to hash))
    }

    private fun startAnonymous(form: Map<String, String>): Reply {
        val deviceId = form["device_id"].orEmpty()
        if (deviceId.isEmpty()) return Reply(false, "Device id is missing", mapOf("hash" to ""))
        val hash = accountHash("device:$deviceId")
        tokens[hash] = form["fb_token"].orEmpty()
        return Reply(true, "Logged in", mapOf("hash" to hash))
    }

    private fun updateToken(form: Map<String, String>): Reply {
        val hash = form["hash"].orEmpty()
        if (hash !in accounts.values) return Reply(false, "Unknown account", emptyMap<String, Any>())
        tokens[hash] = form["fb_token"].orEmpty()
        return Reply(true, "Token updated", emptyMap<String, Any>())
    }

    private fun widgetRows(query: Map<String, String>): Reply = when {
        query["action"] != "user_widget" -> Reply(false, "Unknown action", emptyList<Any>())
        query["hash"] !in accounts.values -> Reply(false, "Unknown account", emptyList<Any>())
        else -> Reply(true, "", rows)
    }

    private fun accountHash(key: String) = accounts.getOrPut(key) { UUID.randomUUID().toString().replace("-", "") }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun reply(exchange: HttpExchange, reply: Reply) {
        val body = json.toJson(mapOf("state" to reply.state, "message" to reply.message, "data" to reply.data)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
