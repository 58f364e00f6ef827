// Stand-ins for the two servers that the app talks to and that can't be had here, run on this
// machine: the game's server (base_url + api_suffix: guests, access tokens, providers, start-up
// data, shop SKUs, error log; the game page is a plain page) and the notification service
// (NotificationManager.NOTIFICATION_SERVICE_URL: devices per user, delivered and clicked message
// ids). They keep what they are sent in memory and print each request they receive. The test
// command and the start command start them (StandIns.start); the run's settings point the
// notification service's host name at this machine and trust its certificate (README).
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    const val GAME_PORT = 8090
    const val NOTIFICATION_PORT = 443

    class User(val id: Long, var isGuest: Boolean) {
        val providers = mutableMapOf<String, String>()
    }

    val users = mutableMapOf<String, User>()
    val errorLog = mutableListOf<Map<String, String>>()
    val devices = mutableMapOf<String, MutableMap<String, Map<String, String>>>()
    val delivered = mutableListOf<String>()
    val clicked = mutableListOf<String>()
    private val nextUserId = AtomicLong(1000)

    /**
     * Starts both servers once per process; the key store holds the notification service's
     * certificate.
     */
    @Synchronized
    fun start(keyStore: File, password: String) {
        if (System.getProperty("standins.started") != null) return
        System.setProperty("standins.started", "true")
        HttpServer.create(InetSocketAddress("127.0.0.1", GAME_PORT), 0).apply {
            createContext("/") { serve(it, ::game) }
            start()
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { load(FileInputStream(keyStore), password.toCharArray()) }, password.toCharArray())
        }
        HttpsServer.create(InetSocketAddress("127.0.0.1", NOTIFICATION_PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { serve(it, ::notifications) }
            start()
        }
    }

    class Request(val path: String, val query: Map<String, String>, val body: JSONObject)

    private fun serve(exchange: HttpExchange, handler: (Request) -> Pair<Int, String>) {
        val text = exchange.requestBody.readBytes().decodeToString()
        println("[stand-in] ${exchange.requestMethod} ${exchange.localAddress.port} ${exchange.requestURI}" +
            (if (text.isBlank()) "" else " $text"))
        val (status, body) = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split("=", limit = 2) + "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val request = Request(exchange.requestURI.path, query,
                if (text.isBlank()) JSONObject() else JSONObject(text))
            synchronized(this) { handler(request) }
        } catch (e: Exception) {
            400 to JSONObject().put("errors", JSONArray().put(e.message)).toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("<")) "text/html" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun data(data: JSONObject) = 200 to JSONObject().put("data", data).toString()

    private fun error(error: String) = 200 to JSONObject().put("errors", JSONArray().put(error)).toString()

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("is_guest", user.isGuest)

    private fun session(user: User, isSignup: Boolean): Pair<Int, String> {
        val token = UUID.randomUUID().toString()
        users[token] = user
        return data(JSONObject().put("user", userJson(user)).put("access_token", token)
            .put("is_signup", isSignup).put("is_guest", user.isGuest))
    }

    private fun game(request: Request): Pair<Int, String> = when (request.path) {
        "/game/index.html" -> 200 to "<!DOCTYPE html><html><head><title>Truck Manager</title></head><body>Truck Manager</body></html>"
        "/api/auth/register-guest" -> session(User(nextUserId.incrementAndGet(), true), true)
        "/api/auth/get-user-from-access-token" -> {
            val user = users[request.body.getString("access_token")]
            if (user == null) error("access_token_not_valid")
            else data(JSONObject().put("user", userJson(user)).put("is_guest", user.isGuest))
        }
        "/api/auth/add-provider-to-guest" -> {
            val user = users[request.body.getString("access_token")]
            if (user == null || !user.isGuest) error("access_token_not_valid")
            else {
                user.providers[request.body.getString("provider")] = request.body.getString("token")
                user.isGuest = false
                data(JSONObject().put("user", userJson(user)))
            }
        }
        "/api/auth/get-user-from-provider" -> {
            val provider = request.body.getString("provider")
            val token = request.body.getString("token")
            val user = users.values.firstOrNull { it.providers[provider] == token }
            session(user ?: User(nextUserId.incrementAndGet(), false).apply { providers[provider] = token }, user == null)
        }
        "/api/init-data" -> data(JSONObject()
            .put("support_email", "support@truckmanager.example")
            .put("support_url", "https://support.truckmanager.example/hc")
            .put("discord_url", "https://discord.truckmanager.example/invite")
            .put("manager_gaming_url", "https://managergaming.example/home")
            .put("terms_of_use_url", "https://truckmanager.example/terms-of-use")
            .put("privacy_policy_url", "https://truckmanager.example/privacy-policy")
            .put("languages", JSONArray(LANGUAGES.map { (suffix, language, languageEng, country) ->
                JSONObject().put("suffix", suffix).put("suffix_ios", suffix.substringBefore("-"))
                    .put("suffix_2char", suffix.substringAfter("-").lowercase())
                    .put("language", language).put("language_eng", languageEng).put("country", country)
            })))
        "/api/shop/skus" -> data(JSONObject().put("skus", JSONArray(SKUS)))
        "/api/error-log" -> {
            errorLog.add(request.query)
            data(JSONObject().put("logged", errorLog.size))
        }
        else -> 404 to JSONObject().put("errors", JSONArray().put("not_found")).toString()
    }

    private fun notifications(request: Request): Pair<Int, String> {
        val query = request.query
        if (query["api_token"].isNullOrEmpty()) return 401 to """{"success":false}"""
        when (request.path) {
            "/api/register-device" ->
                devices.getOrPut(query.getValue("user_id")) { mutableMapOf() }[query.getValue("token")] = query
            "/api/unregister-device" -> devices[query.getValue("user_id")]?.remove(query.getValue("token"))
            "/api/log-message-delivered" -> delivered.add(query.getValue("id"))
            "/api/log-message-clicked" -> clicked.add(query.getValue("id"))
            else -> return 404 to """{"success":false}"""
        }
        return 200 to """{"success":true}"""
    }

    private val LANGUAGES = listOf(
        listOf("en-GB", "English", "English", "United Kingdom"),
        listOf("de-DE", "Deutsch", "German", "Germany"),
        listOf("pt-BR", "Português", "Portuguese", "Brazil"),
        listOf("sr-RS", "Srpski", "Serbian", "Serbia"),
    )

    private val SKUS = listOf("coins_pack_small", "coins_pack_large", "premium_truck")
}
