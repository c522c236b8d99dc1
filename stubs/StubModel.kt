// Stand-in for the real IoT platform, for tests and for starting the app locally: the in-memory
// data (user, devices, commands, operations), the seed that reset() restores, and JSON helpers.
package stubs

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubUser(val userName: String, var password: String, val surname: String, val name: String, val email: String) {
    val fullName: String get() = surname + name
}

class StubDeviceState(
    val properties: MutableMap<String, String>,
    var rssi: Int = -60,
    var upSeconds: Long = 0,
    var resetCode: String? = "P",
    var updatedAt: Instant = Instant.now(),
    var lastSeq: Long = 0,
    var lastEvtSeq: Long = 0,
)

class StubDevice(
    val id: String, val type: String, val name: String, val location: String?, val uid: String,
    val chipId: String, val model: String, val firmwareVersion: String?,
    var online: Boolean, var lastSeenAt: Instant?, var state: StubDeviceState?,
    val protocolVersion: Int = 2, val heartbeatSeconds: Int = 30,
)

class StubCommand(
    val id: String, val deviceId: String, val n: String, val seq: Long, val command: String, val arg: String?,
    var status: String, var result: String?, val creationTime: Instant, var ackedAt: Instant? = null,
)

/** One history row: a command (live view of [command]) or a device event. */
class StubOperation(
    val deviceId: String, val kind: String, val at: Instant, val seq: Long, val type: String,
    val detail: String?, val result: String, val source: String, val sourceLabel: String,
    val operatorName: String?, val eventId: Long? = null, val command: StubCommand? = null, val evtSeq: Long = 0,
)

fun iso(t: Instant?): String? =
    t?.let { OffsetDateTime.ofInstant(it.truncatedTo(ChronoUnit.MILLIS), ZoneOffset.ofHours(8)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) }

fun newId(): String = UUID.randomUUID().toString()

/** Builds a JSON value from plain Kotlin values (String, Number, Boolean, null, Map, List, JsonElement). */
fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(iso(v))
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is List<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

fun StubDevice.toJson() = obj(
    "id" to id, "type" to type, "model" to model, "chipId" to chipId, "uid" to uid, "name" to name,
    "location" to location, "settings" to emptyMap<String, String>(),
    "onlineStatus" to if (online) "Online" else "Offline", "online" to online, "lastSeenAt" to lastSeenAt,
    "firmwareVersion" to firmwareVersion, "protocolVersion" to protocolVersion, "heartbeatSeconds" to heartbeatSeconds,
    "state" to state?.let {
        obj("properties" to it.properties.toMap(), "lastSeq" to it.lastSeq, "lastEvtSeq" to it.lastEvtSeq, "rssi" to it.rssi,
            "upSeconds" to it.upSeconds, "resetCode" to it.resetCode, "updatedAt" to it.updatedAt)
    },
)

fun StubCommand.toJson() = obj(
    "id" to id, "deviceId" to deviceId, "n" to n, "seq" to seq, "command" to command, "arg" to arg,
    "status" to status, "result" to result, "retryCount" to 0, "lastSentAt" to creationTime,
    "ackedAt" to ackedAt, "creationTime" to creationTime,
)

fun StubOperation.toJson() = obj(
    "kind" to kind, "commandId" to command?.id, "eventId" to eventId, "occurredAt" to at, "type" to type,
    "detail" to detail, "result" to result, "status" to command?.status, "operatorName" to operatorName,
    "source" to source, "sourceLabel" to sourceLabel, "seq" to seq,
)

/** All mutable state of the stand-in; [StubBackend] guards it with its own monitor. */
class StubData {
    val users = mutableListOf<StubUser>()
    val devices = mutableListOf<StubDevice>()
    val commands = mutableMapOf<String, StubCommand>()
    val operations = mutableListOf<StubOperation>()
    private var nextSeq = 1L
    private var nextEventId = 1000L

    fun device(id: String) = devices.firstOrNull { it.id == id }

    fun addCommand(d: StubDevice, command: String, arg: String?, user: StubUser?, at: Instant, status: String = "Pending"): StubCommand {
        val st = d.state
        val cmdSeq = if (st != null) ++st.lastSeq else nextSeq
        val c = StubCommand(newId(), d.id, UUID.randomUUID().toString().take(8), cmdSeq, command, arg, status, null, at)
        if (status != "Pending") c.ackedAt = at.plusMillis(300)
        commands[c.id] = c
        val detail = arg ?: if (command == "UNLOCK") st?.properties?.get("unlockMs") else null
        operations += StubOperation(d.id, "command", at, nextSeq++, command, detail, "", "app", "App", user?.fullName, command = c)
        return c
    }

    fun addEvent(d: StubDevice, type: String, result: String, detail: String?, at: Instant): StubOperation {
        val evtSeq = d.state?.let { ++it.lastEvtSeq } ?: 0
        val op = StubOperation(d.id, "event", at, nextSeq++, type, detail, result, "device", "设备", null,
            eventId = nextEventId++, evtSeq = evtSeq)
        operations += op
        return op
    }

    /** Newest first: by occurredAt, then by insertion order. */
    fun history(deviceId: String) = operations.filter { it.deviceId == deviceId }
        .sortedWith(compareByDescending<StubOperation> { it.at }.thenByDescending { it.seq })

    companion object {
        fun seed(now: Instant = Instant.now()): StubData = StubData().apply {
            users += StubUser("zhangsan", "123456", "张", "三", "zhangsan@example.com")
            fun props(lock: String, door: String, remain: String = "0") = mutableMapOf("lock" to lock, "door" to door, "remain" to remain)
            fun lock(n: Int, name: String, loc: String, online: Boolean, state: StubDeviceState?, seenAgo: Long = 5) = StubDevice(
                id = "3a0f9a10-0000-4000-8000-00000000000$n", type = "lock", name = name, location = loc,
                uid = "JWL-00$n", chipId = "ESP32-C3-7C9EBD00$n", model = "JW-L200", firmwareVersion = "1.4.$n",
                online = online, lastSeenAt = now.minusSeconds(seenAgo), state = state,
            )
            devices += lock(1, "前门门禁", "一楼大厅", true, StubDeviceState(
                props("locked", "closed").apply {
                    putAll(mapOf("unlockMs" to "5000", "ajarMs" to "30000", "hb" to "30000", "allowHold" to "0", "cards" to "12"))
                }, rssi = -58, upSeconds = 93_784, updatedAt = now.minusSeconds(60)))
            devices += lock(2, "后门门禁", "一楼后门", true, StubDeviceState(props("unlocked", "closed", "60000"), rssi = -63, upSeconds = 7_260, updatedAt = now))
            devices += lock(3, "仓库门", "负一楼仓库", true, StubDeviceState(props("unlocked", "open", "0"), rssi = -71, upSeconds = 3_600, resetCode = "S", updatedAt = now.minusSeconds(300)))
            devices += lock(4, "财务室", "三楼 302", true, StubDeviceState(props("locked", "open"), rssi = -66, upSeconds = 86_400, resetCode = "W", updatedAt = now.minusSeconds(120)))
            devices += lock(5, "会议室", "二楼 201", false, StubDeviceState(props("locked", "closed"), rssi = -80, upSeconds = 500, updatedAt = now.minusSeconds(7_200)), seenAgo = 7_200)
            devices += lock(6, "机房", "四楼机房", true, null)
            devices += StubDevice("3a0f9a10-0000-4000-8000-000000000007", "sensor", "温湿度传感器", "四楼机房", "JWS-007",
                "ESP32-C3-7C9EBD0007", "JW-S100", "0.9.1", true, now.minusSeconds(10),
                StubDeviceState(mutableMapOf("temp" to "23.5", "hum" to "41"), rssi = -55, upSeconds = 40_000, updatedAt = now))
            // 25 history rows on the first device (commands, device events, "remote" receipts), so paging by 20 has
            // a second page.
            val d1 = devices[0]
            val plan = listOf("UNLOCK", "remote", "card", "door", "btn", "LOCK", "deny", "UNLOCK", "remote", "door", "ajar", "card")
            var t = now
            for (i in 0 until 25) {
                val k = plan[i % plan.size]
                t = if (k == "remote") t.plusSeconds(1) else now.minus((25L - i) * 47, ChronoUnit.MINUTES)
                when (k) {
                    "UNLOCK", "LOCK" -> addCommand(d1, k, null, users[0], t, "Acked")
                    "remote" -> addEvent(d1, "remote", "ok", "UNLOCK", t)
                    "card" -> addEvent(d1, "card", "ok", "卡号 0012345678", t)
                    "deny" -> addEvent(d1, "deny", "denied", "卡号 0099887766", t)
                    "door" -> addEvent(d1, "door", "ok", if (i % 2 == 0) "closed" else "open", t)
                    else -> addEvent(d1, k, "ok", null, t)
                }
            }
        }
    }
}
