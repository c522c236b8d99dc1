/*
 * Turns a backend device record into the title, subtitle, tint, icon and severity shown for a door
 * lock, and renders backend timestamps and event, result and command codes as short Chinese
 * labels. visualOf takes the first matching case and uses relativeTime for the offline subtitle.
 * relativeTime, isOlderSnapshot and timeOfDay all go through parseBackendTime, which returns null
 * instead of throwing. Callers then fall back to "—" or false.
 */
package com.brabera.jwiot.feature.devices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.brabera.jwiot.core.api.DeviceDto
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 把后端原始 [DeviceDto] 翻译成界面上的标题、说明、颜色、图标和告警等级。
 *
 * 离线状态优先判断；在线时高风险门锁状态（未设防、门未关）优先于普通锁状态。
 */
data class DeviceVisual(
    val title: String,
    val subtitle: String,
    val tint: Color,
    val icon: ImageVector,
    val severity: Severity,
) { val alert: Boolean get() = severity != Severity.Safe }

// 设计语言色板
val SafeGreen = Color(0xFF2E7D32)
val WarnOrange = Color(0xFFE65100)
val WarnOrangeBg = Color(0xFFFFF3E0)
val OfflineGray = Color(0xFF8A8A8A)

/**
 * Must run inside composition because the danger tint is read from the current MaterialTheme
 * colour scheme.
 */
@Composable
fun visualOf(device: DeviceDto): DeviceVisual {
    // Any door value other than exactly "closed" counts as not closed.
    val doorClosed = device.door == "closed"
    val danger = MaterialTheme.colorScheme.error

    // A lock value other than "unlocked" or "locked" falls to the last branch, which reuses the
    // offline gray, icon and severity even though the device is online.
    return when {
        // 最高优先级：设备离线——门磁/锁状态不可信，明确提示
        !device.online -> DeviceVisual(
            title = "离线",
            subtitle = "最后在线 ${relativeTime(device.lastSeenAt ?: device.state?.updatedAt)}，无法操作",
            tint = OfflineGray,
            icon = Icons.Filled.WifiOff,
            severity = Severity.Offline,
        )
        // 关键高风险：保持开锁、不会自动上锁 — 门可以被推开
        device.isUnsecured -> DeviceVisual(
            title = "未设防",
            subtitle = "保持开锁中，不会自动上锁 —— 门可以被推开",
            tint = danger,
            icon = Icons.Filled.Warning,
            severity = Severity.Danger,
        )
        // 关键高风险：锁舌已出但门没关上，等于没锁
        device.isLockedButOpen -> DeviceVisual(
            title = "门未关",
            subtitle = "锁舌已出但门没带上 —— 等于没锁",
            tint = danger,
            icon = Icons.Filled.Warning,
            severity = Severity.Danger,
        )
        // 主情形：锁是开的
        device.lock == "unlocked" -> DeviceVisual(
            title = "门已开锁",
            subtitle = if (doorClosed) "门已关，但锁是开的" else "门开着，锁也是开的",
            tint = WarnOrange,
            icon = Icons.Filled.LockOpen,
            severity = Severity.Warning,
        )
        // 主情形：锁是关的
        device.lock == "locked" -> DeviceVisual(
            title = "已上锁",
            subtitle = if (doorClosed) "门已关，状态正常" else "门磁未关严",
            tint = if (doorClosed) SafeGreen else WarnOrange,
            icon = Icons.Filled.Lock,
            severity = if (doorClosed) Severity.Safe else Severity.Warning,
        )
        else -> DeviceVisual(
            title = "等待上报",
            subtitle = "还没收到设备状态",
            tint = OfflineGray,
            icon = Icons.Filled.WifiOff,
            severity = Severity.Offline,
        )
    }
}

fun relativeTime(iso: String?): String {
    // Null or blank input shows the dash without attempting a parse.
    if (iso.isNullOrBlank()) return "—"
    val t = parseBackendTime(iso) ?: return "—"
    // Whole seconds, truncated; a timestamp ahead of the local clock gives a negative value and
    // reads as just now.
    val secs = Duration.between(t, Instant.now()).seconds
    return when {
        secs < 0 -> "刚刚"
        secs < 60 -> "$secs 秒前"
        // Integer division floors each unit, so 150 s shows 2 minutes, 7199 s shows 1 hour and
        // 90000 s shows 1 day.
        secs < 3600 -> "${secs / 60} 分钟前"
        secs < 86400 -> "${secs / 3600} 小时前"
        else -> "${secs / 86400} 天前"
    }
}

/**
 * 解析后端时间字符串为 [Instant]。
 * 支持：
 *  - 带 offset（如 `+08:00` 或 `Z`）的 OffsetDateTime
 *  - 裸 LocalDateTime（按 UTC 兜底）
 *  - 纯日期（按当天 midnight UTC 兜底）
 */
fun parseBackendTime(text: String): Instant? = runCatching {
    // The offset form is tried first; if both fallbacks also fail, recoverCatching turns the last
    // exception into a failure and getOrNull yields null.
    OffsetDateTime.parse(text).toInstant()
}.recoverCatching {
    // A string with no offset is read as UTC, not as the phone's zone.
    runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }.getOrElse {
        LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant()
    }
}.getOrNull()

/** candidate 是否早于 current（绝对时刻比较，时区无关）；任一为空或无法解析时返回 false。 */
fun isOlderSnapshot(candidate: String?, current: String?): Boolean {
    // An empty or unparseable value on either side returns false, so an unknown snapshot is never
    // treated as older.
    if (candidate.isNullOrBlank() || current.isNullOrBlank()) return false
    val ci = parseBackendTime(candidate) ?: return false
    val ni = parseBackendTime(current) ?: return false
    // Compares instants, so the same moment written with different offsets is not older.
    return ci.isBefore(ni)
}

/** 按本地时区显示为 MM-dd HH:mm:ss。 */
fun timeOfDay(iso: String?): String {
    // Only null is checked here; a blank string fails in parseBackendTime and still gives the
    // dash.
    if (iso == null) return "—"
    val instant = parseBackendTime(iso) ?: return "—"
    return runCatching {
        // The device's default zone is read at each call.
        instant.atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss"))
    }.getOrDefault("—")
}

/** 事件类型代码 → 中文短标签。 */
fun eventTypeText(type: String): String = when (type) {
    "door"   -> "门磁变化"
    "btn"    -> "开门按钮"
    "card"   -> "刷卡"
    "deny"   -> "未授权卡"
    "ajar"   -> "门未关"
    "tamper" -> "防拆报警"
    "boot"   -> "设备上电"
    "remote" -> "远程开门"
    else     -> type
}

/**
 * Unknown result codes pass through unchanged.
 */
fun eventResultText(result: String): String = when (result) {
    "ok"      -> "成功"
    "denied"  -> "拒绝"
    "error"   -> "异常"
    else      -> result
}

/** 哪些事件类型属于告警。 */
fun isAlertEvent(type: String): Boolean = type == "deny" || type == "tamper" || type == "ajar"

/** 命令 → 中文标签。 */
fun commandText(cmd: String): String = when (cmd.uppercase()) {
    "UNLOCK" -> "远程开门"
    "LOCK"   -> "远程上锁"
    "RESET"  -> "恢复出厂"
    "REBOOT" -> "重启设备"
    "CONFIG" -> "下发配置"
    else     -> cmd
}
