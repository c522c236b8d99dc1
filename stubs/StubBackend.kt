// Stand-in for the real servers the app talks to (the IoT platform at api.iot-platform.example:
// OIDC token endpoint, REST API, SignalR hub; and the update server at api.update.example), for
// tests and for starting the app locally. One MockWebServer serves both host names over TLS on
// 127.0.0.1:443; every answer is computed from in-memory state and the requests received.
package stubs

import java.io.FileInputStream
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

object StubBackend {
    const val USER_NAME = "zhangsan"
    const val PASSWORD = "123456"
    const val DEVICE_SAFE = "3a0f9a10-0000-4000-8000-000000000001"      // 前门门禁: locked, closed, 25 history rows
    const val DEVICE_OFFLINE = "3a0f9a10-0000-4000-8000-000000000005"   // 会议室: offline
    const val DEVICE_SENSOR = "3a0f9a10-0000-4000-8000-000000000007"    // 温湿度传感器: type "sensor"

    private var server: MockWebServer? = null
    private val scheduler = Executors.newScheduledThreadPool(2) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
    private var data = StubData.seed()
    private var generation = 0 // bumped by reset(); scheduled device actions of older generations do nothing
    private val relocks = ConcurrentHashMap<String, Any>()

    private class Token(val userName: String, val expiresAt: Long)
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    val hub = StubHub()
    val update = StubUpdate()

    // ---- controls (reset() restores the defaults) ----
    /** How long the simulated device takes to answer a command. */
    @Volatile var ackDelayMs = 300L
    /** Non-null: devices answer every command "Failed" with this result text. */
    @Volatile var commandFailure: String? = null
    /** Lifetime (expires_in) of access tokens issued from now on. */
    @Volatile var accessTokenLifetimeSeconds = 3600L
    /** True: every connection is dropped before an answer, as when the network is down. */
    @Volatile var networkDown = false
    /** True: the token endpoint answers 503 to every grant. */
    @Volatile var tokenEndpointDown = false

    val hubClientCount: Int get() = hub.clientCount

    /** Starts the server once per JVM (port 443, or -Dstub.port) with the keystore from -Dstub.keystore. */
    @Synchronized fun start() {
        if (server != null) return
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val path = System.getProperty("stub.keystore") ?: error("set -Dstub.keystore to the PKCS12 keystore (alias stub)")
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = MockWebServer()
        s.useHttps(tls.socketFactory, false)
        s.protocols = listOf(Protocol.HTTP_1_1)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (networkDown) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else try { route(request) } catch (e: Exception) { abpError(500, e.toString()) }
        }
        s.start(java.net.InetAddress.getByName("127.0.0.1"), Integer.getInteger("stub.port", 443))
        server = s
        scheduler.scheduleAtFixedRate({ runCatching { hub.ping() } }, 10, 10, TimeUnit.SECONDS)
        reset()
    }

    /** Back to the seed: data, controls, no hub clients. Issued tokens stay valid. */
    fun reset() {
        synchronized(this) {
            generation++
            relocks.clear()
            data = StubData.seed()
            ackDelayMs = 300; networkDown = false; tokenEndpointDown = false; commandFailure = null; accessTokenLifetimeSeconds = 3600
            hub.available = true
            update.reset()
            data.devices.forEach { scheduleRelock(it) }
        }
        hub.dropAll()
    }

    fun revokeRefreshTokens() = refreshTokens.clear()
    fun expireAccessTokens() = accessTokens.clear()

    /** false: drops every hub connection and answers 503 to new negotiations until set back to true. */
    fun setHubAvailable(available: Boolean) {
        hub.available = available
        if (!available) hub.dropAll()
    }

    /**
     * The device reports an event (door/btn/card/deny/ajar/tamper/boot; result ok/denied/error). "door" also sets
     * the door property to [detail] ("open"/"closed"/"ajar"; toggles when null). Returns the event id.
     */
    fun reportEvent(deviceId: String, type: String, result: String = "ok", detail: String? = null): Long = synchronized(this) {
        val d = data.device(deviceId) ?: throw IllegalArgumentException("no device $deviceId")
        val now = Instant.now()
        var shown = detail
        if (type == "door") {
            val st = stateOf(d)
            shown = detail ?: if (st.properties["door"] == "open") "closed" else "open"
            st.properties["door"] = shown
            st.updatedAt = now
        }
        d.lastSeenAt = now
        val ev = data.addEvent(d, type, result, shown, now)
        pushEvent(d, ev, now)
        if (type == "door") pushState(d)
        ev.eventId!!
    }

    fun setDeviceOnline(deviceId: String, online: Boolean) = synchronized(this) {
        val d = data.device(deviceId) ?: throw IllegalArgumentException("no device $deviceId")
        d.online = online
        d.lastSeenAt = Instant.now()
        hub.broadcast("DeviceOnlineChanged", obj("deviceId" to d.id, "uid" to d.uid, "online" to online, "lastSeenAt" to d.lastSeenAt))
    }

    fun removeAllDevices() = synchronized(this) {
        data.devices.clear()
        data.operations.clear()
    }

    // ---- HTTP ----

    private fun route(r: RecordedRequest): MockResponse {
        val host = r.getHeader("Host")?.substringBefore(':')
        val url = ("https://stub" + (r.path ?: "/")).toHttpUrl()
        val path = url.encodedPath
        val body = r.body.readUtf8()
        val method = r.method ?: "GET"
        if (host == "api.update.example") return update.handle(method, path, body)
        if (method == "POST" && path == "/connect/token") return if (tokenEndpointDown) abpError(503, "Service unavailable") else token(body)

        val user = authenticate(r, url) ?: return MockResponse().setResponseCode(401)
            .setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"")
        val seg = url.pathSegments
        synchronized(this) {
            return when {
                method == "POST" && path == "/signalr-hubs/devices/negotiate" -> hub.negotiate(user)
                method == "GET" && path == "/signalr-hubs/devices" -> hub.connect(url.queryParameter("id"), user)
                method == "GET" && path == "/api/account/my-profile" -> jsonResponse(200, obj(
                    "userName" to user.userName, "name" to user.name, "surname" to user.surname, "email" to user.email))
                method == "POST" && path == "/api/account/change-password" -> changePassword(user, body)
                method == "GET" && path == "/api/app/device" -> listDevices(url)
                seg.size == 4 && seg[2] == "device" && method == "GET" && path.startsWith("/api/app/device/") ->
                    data.device(seg[3])?.let { jsonResponse(200, it.toJson()) } ?: notFound("设备不存在")
                seg.size == 5 && seg[2] == "device" && seg[4] == "commands" && method == "POST" -> sendCommand(user, seg[3], body)
                seg.size == 5 && seg[2] == "device" && seg[4] == "events" && method == "GET" -> listEvents(seg[3], url)
                seg.size == 4 && seg[2] == "command" && method == "GET" && path.startsWith("/api/app/command/") ->
                    data.commands[seg[3]]?.takeIf { data.device(it.deviceId) != null }
                        ?.let { jsonResponse(200, it.toJson()) } ?: notFound("指令不存在")
                else -> notFound("Not found: $method $path")
            }
        }
    }

    private fun authenticate(r: RecordedRequest, url: HttpUrl): StubUser? {
        val raw = r.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: url.queryParameter("access_token") ?: return null
        val t = accessTokens[raw] ?: return null
        if (System.currentTimeMillis() >= t.expiresAt) return null
        return synchronized(this) { data.users.firstOrNull { it.userName == t.userName } }
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
        java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun token(body: String): MockResponse {
        val f = form(body)
        val user: StubUser? = synchronized(this) {
            when (f["grant_type"]) {
                "password" -> data.users.firstOrNull { it.userName.equals(f["username"], ignoreCase = true) && it.password == f["password"] }
                "refresh_token" -> refreshTokens.remove(f["refresh_token"] ?: "")?.let { n -> data.users.firstOrNull { it.userName == n } }
                else -> return jsonResponse(400, obj("error" to "unsupported_grant_type", "error_description" to "grant_type ${f["grant_type"]}"))
            }
        }
        if (user == null) return jsonResponse(400, obj("error" to "invalid_grant",
            "error_description" to if (f["grant_type"] == "password") "Invalid username or password!" else "The refresh token is no longer valid."))
        val lifetime = accessTokenLifetimeSeconds
        val access = newId().replace("-", "") + newId().replace("-", "")
        val refresh = newId().replace("-", "")
        accessTokens[access] = Token(user.userName, System.currentTimeMillis() + lifetime * 1000)
        refreshTokens[refresh] = user.userName
        val now = System.currentTimeMillis() / 1000
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val claims = obj("iss" to "https://api.iot-platform.example/", "sub" to user.userName, "aud" to f["client_id"],
            "iat" to now, "exp" to now + lifetime, "preferred_username" to user.userName, "name" to user.surname + user.name,
            "given_name" to user.name, "family_name" to user.surname, "email" to user.email)
        // The id_token is unsigned: its header names alg none and the part after the last dot is
        // empty, where an OpenID Connect provider would sign it with JWS.
        val idToken = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(claims.toString().toByteArray()) + "."
        return jsonResponse(200, obj("access_token" to access, "token_type" to "Bearer", "expires_in" to lifetime,
            "refresh_token" to refresh, "id_token" to idToken, "scope" to (f["scope"] ?: "")))
    }

    private fun changePassword(user: StubUser, body: String): MockResponse {
        val b = parse(body) ?: return abpError(400, "请求格式不正确")
        val current = b["currentPassword"]?.jsonPrimitive?.contentOrNull
        val next = b["newPassword"]?.jsonPrimitive?.contentOrNull
        if (current != user.password) return abpError(400, "当前密码不正确")
        if (next.isNullOrEmpty()) return abpError(400, "新密码不能为空")
        user.password = next
        return MockResponse().setResponseCode(204)
    }

    private fun listDevices(url: HttpUrl): MockResponse {
        val filter = url.queryParameter("filter")?.takeIf { it.isNotBlank() }
        val online = url.queryParameter("online")?.toBooleanStrictOrNull()
        val type = url.queryParameter("type")?.takeIf { it.isNotBlank() }
        val all = data.devices.filter { d ->
            (filter == null || d.name.contains(filter, ignoreCase = true)) &&
                (online == null || d.online == online) && (type == null || d.type.equals(type, ignoreCase = true))
        }
        val page = page(all, url)
        return jsonResponse(200, obj("items" to page.map { it.toJson() }, "totalCount" to all.size))
    }

    private fun listEvents(deviceId: String, url: HttpUrl): MockResponse {
        if (data.device(deviceId) == null) return notFound("设备不存在")
        var all = data.history(deviceId)
        if (url.queryParameter("sorting")?.trim()?.endsWith("asc", ignoreCase = true) == true) all = all.reversed()
        return jsonResponse(200, obj("items" to page(all, url).map { it.toJson() }, "totalCount" to all.size))
    }

    private fun <T> page(all: List<T>, url: HttpUrl): List<T> {
        val skip = url.queryParameter("skipCount")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val take = url.queryParameter("maxResultCount")?.toIntOrNull()?.coerceAtLeast(0) ?: 10
        return all.drop(skip).take(take)
    }

    // ---- the simulated device ----

    private fun sendCommand(user: StubUser, deviceId: String, body: String): MockResponse {
        val d = data.device(deviceId) ?: return notFound("设备不存在")
        val b = parse(body)
        val command = b?.get("command")?.jsonPrimitive?.contentOrNull?.trim()?.uppercase()
        if (command.isNullOrEmpty()) return abpError(400, "command 不能为空")
        if (!d.online) return abpError(409, "设备离线，指令未下发", "Device:Offline")
        val c = data.addCommand(d, command, b["arg"]?.jsonPrimitive?.contentOrNull, user, Instant.now())
        later(ackDelayMs) { answer(c) }
        return jsonResponse(200, c.toJson())
    }

    private fun answer(c: StubCommand) {
        val d = data.device(c.deviceId) ?: return
        if (c.status != "Pending") return
        val now = Instant.now()
        c.ackedAt = now
        commandFailure?.let { failure ->
            c.status = "Failed"; c.result = failure
            hub.broadcast("CommandResult", obj("commandId" to c.id, "deviceId" to d.id, "status" to "Failed", "result" to failure))
            return
        }
        val st = stateOf(d)
        when (c.command) {
            "UNLOCK" -> {
                val ms = c.arg?.toLongOrNull()?.coerceAtLeast(0) ?: st.properties["unlockMs"]?.toLongOrNull() ?: 5000
                st.properties["lock"] = "unlocked"; st.properties["remain"] = ms.toString()
            }
            "LOCK" -> { st.properties["lock"] = "locked"; st.properties["remain"] = "0" }
        }
        st.updatedAt = now
        d.lastSeenAt = now
        c.status = "Acked"
        hub.broadcast("CommandResult", obj("commandId" to c.id, "deviceId" to d.id, "status" to "Acked", "result" to null))
        pushState(d)
        pushEvent(d, data.addEvent(d, "remote", "ok", c.command, now), now)
        relocks.remove(d.id)
        scheduleRelock(d)
    }

    /** An unlocked device with remain > 0 locks itself after remain ms, unless a newer command came first. */
    private fun scheduleRelock(d: StubDevice) {
        val st = d.state ?: return
        val remain = st.properties["remain"]?.toLongOrNull() ?: 0
        if (st.properties["lock"] != "unlocked" || remain <= 0) return
        val mark = Any()
        relocks[d.id] = mark
        later(remain) {
            if (relocks[d.id] === mark && d.state === st && st.properties["lock"] == "unlocked") {
                relocks.remove(d.id)
                st.properties["lock"] = "locked"; st.properties["remain"] = "0"
                st.updatedAt = Instant.now()
                pushState(d)
            }
        }
    }

    private fun later(ms: Long, action: () -> Unit) {
        val gen = generation
        scheduler.schedule({ synchronized(this) { if (gen == generation) runCatching(action) } }, ms, TimeUnit.MILLISECONDS)
    }

    private fun stateOf(d: StubDevice) = d.state ?: StubDeviceState(mutableMapOf("door" to "closed")).also { d.state = it }

    private fun pushState(d: StubDevice) {
        val st = d.state ?: return
        hub.broadcast("DeviceStateChanged", obj("deviceId" to d.id, "uid" to d.uid, "online" to d.online, "rssi" to st.rssi,
            "properties" to st.properties.toMap(), "updatedAt" to st.updatedAt))
    }

    private fun pushEvent(d: StubDevice, ev: StubOperation, receivedAt: Instant) =
        hub.broadcast("DeviceEventReceived", obj("id" to ev.eventId, "deviceId" to d.id, "type" to ev.type, "result" to ev.result,
            "detail" to ev.detail, "evtSeq" to ev.evtSeq, "occurredAt" to ev.at, "receivedAt" to receivedAt))

    private fun parse(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()

    private fun abpError(code: Int, message: String, errorCode: String? = null) =
        jsonResponse(code, obj("error" to obj("message" to message, "code" to errorCode)))

    private fun notFound(message: String) = abpError(404, message)
}
