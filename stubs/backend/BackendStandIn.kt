// Stand-in for the app's backend, which can't be had here: a small server on the JDK's HttpServer,
// on 127.0.0.1 at a free port. It serves the FlickaApiService endpoints the app calls, the remote
// catalogue (stubs/backend/remoteCatalogue.json), the media files (stubs/media), the update check
// and the offered version's file (stubs/backend/flicka-tv-VERSION.apk). Pairing, profiles and
// watchlists (from the seed file) and device locks are real logic; /api/tv/pair/confirm plays the
// phone's part. Billing answers unpaid: checkouts stay pending, entitlements grant nothing,
// playback authorization refuses.
package backend

import buzz.flicka.tv.BuildConfig
import com.google.firebase.StandInSeed
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class BackendStandIn private constructor(private val server: HttpServer) {
    val port = server.address.port
    val baseUrl = "http://127.0.0.1:$port/"

    /** Users whose entitlements say premium. Only tests set a user paid. */
    val paidUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The update check offers this build's own version, or 1.3.4 when asked (-Dflicka.update.offer=true). */
    @Volatile var offerUpdate = System.getProperty("flicka.update.offer").toBoolean()
    private val latestVersionCode get() = if (offerUpdate) 134 else BuildConfig.VERSION_CODE
    private val latestVersionName get() = if (offerUpdate) "1.3.4" else BuildConfig.VERSION_NAME

    private val gson = Gson()
    private val pairings = ConcurrentHashMap<String, MutableMap<String, Any?>>()
    private val checkouts = ConcurrentHashMap<String, String>()
    private val locks = ConcurrentHashMap<String, Pair<String, String>>()
    private val mediaDir = File(System.getProperty("flicka.media.dir", "stubs/media"))
    private val dataDir = File("stubs/backend")

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                send(exchange, 500, mapOf("ok" to false, "error" to e.toString()))
            }
        }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
    }

    /** Points the app's settings at this server. */
    fun applySettings() {
        System.setProperty("flicka.api.base", baseUrl)
        System.setProperty("flicka.catalogue.url", baseUrl + "data/djCatalogue.json")
        System.setProperty("flicka.media.base", baseUrl.removeSuffix("/"))
    }

    fun stop() = server.stop(0)

    /** The phone's part of pairing: a seed user confirms the code shown on the TV. */
    fun confirmPairing(code: String, email: String): Boolean {
        val account = accounts().firstOrNull { it["email"].toString().equals(email, ignoreCase = true) } ?: return false
        val pairing = pairings.values.firstOrNull { it["code"] == code && it["status"] == "pending" } ?: return false
        pairing["status"] = "completed"
        pairing["uid"] = account["uid"]
        pairing["email"] = account["email"]
        pairing["displayName"] = account["displayName"]
        pairing["customToken"] = "custom-token:${account["uid"]}"
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun accounts(): List<Map<String, Any?>> = StandInSeed.load()["accounts"] as? List<Map<String, Any?>> ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    private fun seedDocs(collection: String): Map<String, Map<String, Any?>> =
        (StandInSeed.load()["collections"] as? Map<String, Any?>)?.get(collection) as? Map<String, Map<String, Any?>> ?: emptyMap()

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val method = ex.requestMethod
        when {
            path == "/api/playback/authorize" && method == "POST" ->
                send(ex, 403, mapOf("ok" to false, "error" to "Purchase required"))
            path == "/api/tv/checkout/create" && method == "POST" -> {
                val token = "cs_" + UUID.randomUUID().toString().take(12)
                checkouts[token] = "pending"
                send(ex, 200, mapOf("sessionToken" to token, "checkoutUrl" to "${baseUrl}checkout?session=$token"))
            }
            path == "/api/tv/checkout/status" -> {
                val status = checkouts[query["session"]]
                if (status == null) send(ex, 404, mapOf("status" to "unknown")) else send(ex, 200, mapOf("status" to status))
            }
            path == "/api/tv/pair/create" && method == "POST" -> {
                val id = "pair_" + UUID.randomUUID().toString().take(12)
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                pairings[id] = mutableMapOf("code" to code, "status" to "pending")
                send(ex, 200, mapOf("pairingId" to id, "code" to code))
            }
            path == "/api/tv/pair/poll" -> {
                val pairing = pairings[query["pairingId"]]
                if (pairing == null) send(ex, 404, mapOf("status" to "expired")) else send(ex, 200, pairing)
            }
            path == "/api/tv/pair/confirm" && method == "POST" -> {
                val ok = confirmPairing(query["code"].orEmpty(), query["email"].orEmpty())
                send(ex, if (ok) 200 else 404, mapOf("ok" to ok))
            }
            path == "/api/tv/user/entitlements" -> {
                val paid = query["uid"] in paidUsers
                val saved = seedDocs("watchlists").values.filter { it["userId"] == query["uid"] }.map { it["contentId"] }
                send(ex, 200, mapOf(
                    "ok" to true,
                    "isPremium" to paid,
                    "planId" to if (paid) "vip_1m" else "",
                    "unlockedContentIds" to emptyList<String>(),
                    "watchlistIds" to saved
                ))
            }
            path == "/api/tv/user/profile" -> {
                val uid = query["uid"].orEmpty()
                val account = accounts().firstOrNull { it["uid"] == uid }
                if (account == null) send(ex, 404, mapOf("ok" to false))
                else send(ex, 200, mapOf("ok" to true, "profile" to mapOf(
                    "uid" to uid,
                    "email" to account["email"],
                    "displayName" to (seedDocs("users")[uid]?.get("displayName") ?: account["displayName"]),
                    "subscriptionStatus" to if (uid in paidUsers) "active" else "none",
                    "planId" to if (uid in paidUsers) "vip_1m" else "",
                    "isPremium" to (uid in paidUsers)
                )))
            }
            path == "/api/tv/playback/claim" && method == "POST" -> {
                @Suppress("UNCHECKED_CAST")
                val body = gson.fromJson(ex.requestBody.reader(), Map::class.java) as Map<String, String>
                val uid = body["uid"].orEmpty()
                val device = body["deviceId"].orEmpty()
                val held = locks.putIfAbsent(uid, device to (body["deviceName"] ?: device))
                if (held == null || held.first == device) send(ex, 200, mapOf("ok" to true, "granted" to true))
                else send(ex, 200, mapOf("ok" to false, "granted" to false, "error" to "stream_locked", "activeDevice" to held.second))
            }
            path == "/api/tv/playback/release" && method == "DELETE" -> {
                // Only the device that holds the lock frees it.
                locks.computeIfPresent(query["uid"].orEmpty()) { _, held -> held.takeIf { it.first != query["deviceId"] } }
                send(ex, 200, mapOf("ok" to true))
            }
            path == "/api/tv/app/version" -> send(ex, 200, mapOf(
                "versionCode" to latestVersionCode,
                "versionName" to latestVersionName,
                "releaseNotes" to "Faster start-up and smoother playback.",
                "apkUrl" to "${baseUrl}downloads/flicka-tv-$latestVersionName.apk"
            ))
            path == "/downloads/flicka-tv-$latestVersionName.apk" ->
                sendFile(ex, "application/vnd.android.package-archive", File(dataDir, "flicka-tv-$latestVersionName.apk"))
            path == "/data/djCatalogue.json" -> {
                val json = File(dataDir, "remoteCatalogue.json").readText().replace("{{BASE}}", baseUrl.removeSuffix("/"))
                sendBytes(ex, "application/json", json.toByteArray())
            }
            path.startsWith("/media/") -> {
                val file = File(mediaDir, path.removePrefix("/media/")).canonicalFile
                if (!file.path.startsWith(mediaDir.canonicalPath)) send(ex, 404, mapOf("ok" to false))
                else sendFile(ex, if (file.name.endsWith(".png")) "image/png" else "video/mp4", file)
            }
            else -> send(ex, 404, mapOf("ok" to false, "error" to "not_found"))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendFile(ex: HttpExchange, type: String, file: File) =
        if (file.isFile) sendBytes(ex, type, file.readBytes()) else send(ex, 404, mapOf("ok" to false))

    private fun sendBytes(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun start(port: Int = 0): BackendStandIn = BackendStandIn(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
    }
}
