// Stand-in for the real platform's SignalR hub /signalr-hubs/devices, for tests and for starting
// the app locally: negotiate, the WebSocket transport with the JSON hub protocol (records end with
// 0x1E), server pings, and broadcasts of the hub messages to every connected client.
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString

class StubHub {
    private class Conn(val user: StubUser) {
        @Volatile var socket: WebSocket? = null
        @Volatile var ready = false
    }

    private val RS = '\u001e'
    private val negotiated = ConcurrentHashMap<String, StubUser>() // connectionToken -> user
    private val conns = CopyOnWriteArrayList<Conn>()

    /** False: negotiations and WebSocket upgrades get 503 (set by [StubBackend.setHubAvailable]). */
    @Volatile var available = true

    val clientCount: Int get() = conns.count { it.ready }

    fun negotiate(user: StubUser): MockResponse {
        if (!available) return MockResponse().setResponseCode(503)
        val token = newId()
        negotiated[token] = user
        val body = obj(
            "negotiateVersion" to 1, "connectionId" to newId(), "connectionToken" to token,
            "availableTransports" to listOf(obj("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary"))),
        )
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    /** The WebSocket GET ?id=<connectionToken>; [user] was already checked from the bearer token. */
    fun connect(connectionToken: String?, user: StubUser): MockResponse {
        if (!available) return MockResponse().setResponseCode(503)
        val owner = connectionToken?.let { negotiated.remove(it) }
        if (owner == null || owner.userName != user.userName) return MockResponse().setResponseCode(404)
        val conn = Conn(user)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                conn.socket = webSocket
                conns += conn
            }
            override fun onMessage(webSocket: WebSocket, text: String) = receive(conn, webSocket, text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = receive(conn, webSocket, bytes.utf8())
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                conns -= conn
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { conns -= conn }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conns -= conn }
        })
    }

    private fun receive(conn: Conn, ws: WebSocket, data: String) {
        for (record in data.split(RS).filter { it.isNotBlank() }) {
            val msg = runCatching { Json.parseToJsonElement(record).jsonObject }.getOrNull()
            if (!conn.ready) {
                // The first record is the handshake request.
                if (msg?.get("protocol")?.jsonPrimitive?.content == "json") {
                    conn.ready = true
                    ws.send("{}$RS")
                } else {
                    ws.send(obj("error" to "Only the json protocol is supported.").toString() + RS)
                    ws.close(1000, null)
                }
                continue
            }
            // 7 = close; pings (6) and anything else (the app invokes no hub method) are ignored.
            if (msg?.get("type")?.jsonPrimitive?.intOrNull == 7) { conns -= conn; ws.close(1000, null) }
        }
    }

    /** Sends the invocation {"type":1,"target":target,"arguments":[argument]} to every ready client. */
    fun broadcast(target: String, argument: JsonObject) {
        val text = obj("type" to 1, "target" to target, "arguments" to listOf(argument)).toString() + RS
        conns.filter { it.ready }.forEach { it.socket?.send(text) }
    }

    fun ping() = conns.filter { it.ready }.forEach { it.socket?.send("{\"type\":6}$RS") }

    /** Sends a close message and closes every connection (the clients see the server go away). */
    fun dropAll() {
        negotiated.clear()
        val all = conns.toList()
        conns.clear()
        all.forEach { c ->
            c.socket?.send(obj("type" to 7, "error" to "Server is going away.", "allowReconnect" to true).toString() + RS)
            c.socket?.close(1001, "going away")
        }
    }
}
