/*
 * Renders the detail page for one device as a Compose screen that reads eight state flows from a
 * per-device view model. It lays out three parts: a status panel with the lock toggle, a paged
 * operation history, and a collapsible read-only parameter list. User actions go back only through
 * the view model's load, loadMore and toggle calls, and the flows recompose the screen as they
 * change. Until a device exists the body shows either a spinner or an error with retry. Once a
 * device is present the list stays visible through refreshes. Parameter rows come from the
 * device's string property map via paramRefs.
 */
package com.brabera.jwiot.feature.devices.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.api.DeviceDto
import com.brabera.jwiot.core.api.DeviceOperationDto
import com.brabera.jwiot.core.device.CommandUiState
import com.brabera.jwiot.core.device.ResultLevel
import com.brabera.jwiot.core.net.ApiClient
import com.brabera.jwiot.feature.devices.commandText
import com.brabera.jwiot.feature.devices.eventResultText
import com.brabera.jwiot.feature.devices.eventTypeText
import com.brabera.jwiot.feature.devices.isAlertEvent
import com.brabera.jwiot.feature.devices.OfflineGray
import com.brabera.jwiot.feature.devices.SafeGreen
import com.brabera.jwiot.feature.devices.timeOfDay
import com.brabera.jwiot.feature.devices.visualOf
import com.brabera.jwiot.feature.devices.WarnOrange
import kotlinx.coroutines.delay

// 可识别的复位原因码
private val RESET_CODES = setOf("P", "S", "W", "B", "E")

/**
 * 设备详情：状态总览、开关锁、操作记录与设备参数。
 * 设备信息与参数以折叠区收在页尾，只读展示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(deviceId: String, onBack: () -> Unit) {
    // Keyed by deviceId, so each device gets its own view model in the current store. The factory
    // lambda runs only when no view model exists yet for that key.
    val vm: DeviceDetailViewModel = viewModel(key = deviceId) {
        DeviceDetailViewModel(deviceId, ApiClient.devices, AppContainer.hub, AppContainer.commandRunner)
    }
    // collectAsStateWithLifecycle pauses collection while the screen is below STARTED and resumes
    // with the latest value.
    val device by vm.device.collectAsStateWithLifecycle()
    val ops by vm.events.collectAsStateWithLifecycle()
    val cmd by vm.command.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val err by vm.error.collectAsStateWithLifecycle()
    val hasMore by vm.hasMore.collectAsStateWithLifecycle()
    val loadingMore by vm.loadingMore.collectAsStateWithLifecycle()
    val wsConnected by vm.connected.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DeviceTitle(device) },
                navigationIcon = { BackNavigation(onBack) },
                actions = { TopBarActions(vm) },
            )
        },
    ) { pad ->
        val d = device
        // device is copied to d because a delegated property can't be smart-cast. Branch order
        // matters: a missing device shows a spinner only while loading, and otherwise an error
        // with retry. Once a device is present the list is shown even during a reload, so
        // refreshing doesn't blank the page.
        when {
            d == null && loading -> Box(
                Modifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            d == null -> Column(
                Modifier.fillMaxSize().padding(pad).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Falls back to a generic failure text when loading ended with no device and no
                // error message.
                Text(err ?: "加载失败", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(16.dp))
                Button(onClick = { vm.load() }) { RetryButtonContent() }
            }

            else -> LazyColumn(modifier = Modifier.fillMaxSize().padding(pad)) {
                // 实时连接断开时的提示条
                if (!wsConnected) item { OfflineNotice() }

                // The local copy lets the null check smart-cast; the delegated err can't be.
                val e = err
                if (e != null) item { ErrorItem(e) }

                item { DeviceControls(d, vm, cmd) }

                // 设备回执（remote）不单独列出，命令照常显示
                val all = ops.filter { it.isCommand || it.type != "remote" }
                item { EventsHeader() }
                if (all.isEmpty()) item { NoEventsItem() }
                // Keys come from each operation's key. LazyColumn requires them to be unique
                // within the list, and they keep row state attached to the right item as the list
                // changes.
                items(all.size, key = { all[it].key }) { i -> EventRow(all[i]) }

                // The load-more row appears only while the view model reports more pages.
                if (hasMore) item { LoadMoreItem(vm, loadingMore) }

                // The parameter section follows the history, so it moves further down as more
                // pages load.
                item { DeviceInfoSection(d) }
                item { TrailingNote() }
            }
        }
    }
}

/** 警示色横幅（错误容器色底）。 */
@Composable
internal fun DetailBanner(text: String, isError: Boolean = false) {
    val bg = if (isError) MaterialTheme.colorScheme.errorContainer
    else MaterialTheme.colorScheme.errorContainer
    val fg = if (isError) MaterialTheme.colorScheme.onErrorContainer
    else MaterialTheme.colorScheme.onErrorContainer
    // background is applied before padding, so the colour fills the padded area across the full
    // width.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 16.dp, vertical = 6.dp),
        color = fg,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The 20dp top padding separates a section from the content above it. internal visibility makes it
 * available across the module.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * 状态总览：位置、在线状态与开关锁。
 * 在线、已开锁且已设防时，按剩余时长倒计时显示自动上锁；否则显示状态副标题。
 */
@Composable
private fun StatusPanel(device: DeviceDto, cmd: CommandUiState, onToggle: () -> Unit) {
    // visualOf supplies the title, subtitle, icon, tint and alert flag that the rest of the panel
    // uses.
    val v = visualOf(device)
    val alert = v.alert
    val sending = cmd is CommandUiState.Sending
    // True for any lock value other than "unlocked". It selects the "开门" label for the toggle;
    // otherwise the label is "上锁".
    val unlocking = device.lock != "unlocked"
    val relock = device.remainMs
    // 以 (设备, 剩余, 基线时间) 为 key：即便读数恰好相同，新一轮上锁也会重置计时
    var remaining by remember(device.id, relock, device.state?.updatedAt) { mutableStateOf(relock) }
    // Ticks once a second, subtracting 1000 and clamping at zero. The effect restarts whenever a
    // key changes. Example: remainMs 4500 displays 5, then 4, 3, 2 and 1 seconds; the fifth tick
    // reaches 0 and the loop exits.
    LaunchedEffect(device.id, relock, device.state?.updatedAt) {
        while (remaining > 0L) {
            delay(1000)
            remaining = (remaining - 1000).coerceAtLeast(0L)
        }
    }
    // The countdown needs all four conditions. Adding 999 rounds up to whole seconds, so 1 ms left
    // still reads 1 second. Any other case falls back to the visual's subtitle.
    val relockText = if (device.online && device.lock == "unlocked" && !device.isUnsecured && remaining > 0) {
        "${(remaining + 999) / 1000} 秒后自动上锁"
    } else {
        v.subtitle
    }

    // Alert states get a faint tinted background and a 2dp tint border. Otherwise the card uses
    // the low surface container with no border.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (alert) v.tint.copy(alpha = 0.06f) else MaterialTheme.colorScheme.surfaceContainerLow,
        ),
        border = if (alert) BorderStroke(2.dp, v.tint) else null,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // 上排：安装位置 + 在线点与信号
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = device.location ?: "未设置位置",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(if (device.online) SafeGreen else OfflineGray, CircleShape),
                )
                Spacer(Modifier.size(6.dp))
                val rssi = device.state?.rssi
                Text(
                    text = when {
                        !device.online -> "离线"
                        // An RSSI of 0 is treated like a missing reading and shows plain "在线".
                        rssi != null && rssi != 0 -> "在线 · $rssi dBm"
                        else -> "在线"
                    },
                    color = if (device.online) SafeGreen else OfflineGray,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(10.dp))
            // 分隔线把“位置·状态点”与“开关锁”两组语义切开
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
            )
            Spacer(Modifier.height(6.dp))
            // 下排：当前状态与开关锁操作
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(v.icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = v.tint)
                Spacer(Modifier.size(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(v.title, color = v.tint, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        relockText,
                        color = if (alert) v.tint else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.size(8.dp))
                // While a command is sending, the toggle is replaced by a spinner, so it can't be
                // tapped again until the state leaves Sending. In the toggle's modifier chain,
                // clip comes first so the fill and ripple are rounded. Padding comes after
                // clickable so the whole padded area is the touch target.
                if (sending) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = v.tint)
                } else {
                    // 主操作：语义色底的按钮，离线时不可点
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(v.tint.copy(alpha = 0.14f))
                            .clickable(enabled = device.online, onClick = onToggle)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Offline takes priority over the lock state in the label. When offline
                        // the row is still drawn, but clickable is disabled.
                        Text(
                            text = if (!device.online) "离线" else if (unlocking) "开门" else "上锁",
                            color = if (device.online) v.tint else OfflineGray,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.size(2.dp))
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (device.online) v.tint else OfflineGray)
                    }
                }
            }
            // 命令未成功时在面板内持续显示结果
            val problem = (cmd as? CommandUiState.Done)?.takeIf { it.level != ResultLevel.Success }
            // Only a Done command whose level isn't Success is shown here, and it stays until the
            // command state changes. The Success branch below only keeps the when exhaustive.
            if (problem != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = problem.message,
                    color = when (problem.level) {
                        ResultLevel.Success -> SafeGreen
                        ResultLevel.Warning -> WarnOrange
                        ResultLevel.Error -> MaterialTheme.colorScheme.error
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** 一条操作记录：来源标签、标题与明细，右侧为结果。 */
@Composable
private fun EventRow(op: DeviceOperationDto) {
    val isCmd = op.isCommand
    // Alert colouring applies only to device events, never to cloud commands.
    val alert = !isCmd && isAlertEvent(op.type)

    val title = if (isCmd) commandText(op.type) else eventTypeText(op.type)

    // 有 result 时以 result 为准，否则按命令状态显示
    val resultText = when {
        // The result string wins over the status. "ok" maps to 成功, and any other non-blank result
        // goes through eventResultText. Only a blank result falls through to the command status.
        op.result == "ok" -> "成功"
        op.result.isNotBlank() -> eventResultText(op.result)
        else -> when (op.status) {
            "Acked" -> "已执行"
            "Unconfirmed" -> "未确认"
            "Pending" -> "待回执"
            "Failed" -> "失败"
            else -> "—"
        }
    }
    // Checked top-down, so an Acked status turns the text green even when the result is a non-ok
    // string. Example: result "x" with status Acked shows eventResultText("x") in green. The same
    // result with status Pending shows it in the error colour.
    val resultColor = when {
        op.result == "ok" || op.status == "Acked" -> SafeGreen
        op.result.isNotBlank() || op.status == "Failed" -> MaterialTheme.colorScheme.error
        op.status == "Pending" || op.status == "Unconfirmed" -> WarnOrange
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Source tag: commands read 云端, non-command "remote" events read 设备回执, and
                // everything else reads 现场.
                Text(
                    text = when {
                        isCmd -> "云端"
                        op.type == "remote" -> "设备回执"
                        else -> "现场"
                    },
                    modifier = Modifier
                        .background(
                            color = if (isCmd) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                            else MaterialTheme.colorScheme.surfaceVariant,
                            shape = RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = if (isCmd) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    title,
                    color = if (alert) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // 命令的纯数字明细以毫秒显示
                val detail = op.detail?.takeIf { it.isNotBlank() }?.let {
                    // Blank details are dropped before the digit check. all() is true on an empty
                    // string, so without that step a bare "ms" could appear. A command detail
                    // "1500" becomes "1500ms"; event details are shown unchanged.
                    if (isCmd && it.all(Char::isDigit)) "${it}ms" else it
                }
                if (detail != null) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(
                buildString {
                    // Secondary line: time of day, the optional source label, then the operator
                    // name, or — when none is recorded.
                    append(timeOfDay(op.occurredAt))
                    if (op.sourceLabel.isNotBlank()) append(" · ").append(op.sourceLabel)
                    append(" · ").append(op.operatorName ?: "—")
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.size(8.dp))
        Text(resultText, color = resultColor, style = MaterialTheme.typography.bodySmall)
    }
    // Each row ends with its own divider, including the last one before the load-more item.
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

/** 设备信息与参数（只读展示），默认收起。 */
@Composable
private fun DeviceInfoSection(device: DeviceDto) {
    // Keyed by device id, so switching to another device starts collapsed again.
    var expanded by remember(device.id) { mutableStateOf(false) }
    // Rows are rebuilt on every recomposition, whether or not the section is expanded.
    val refs = paramRefs(device)
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("设备信息与参数", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(
                if (expanded) "收起" else "展开",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (expanded) {
            // Each parameter shows its label and value on one line, with the explanatory hint
            // beneath.
            refs.forEach { p ->
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Text(p.value, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(p.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            }
            Text(
                "参数由管理员在后台维护；如需调整请联系管理员。",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A known property adds a row only when it is present and parses, in a fixed order; malformed
 * numbers are skipped silently. Millisecond values become whole seconds by integer division, so
 * unlockMs "2500" reads "2 秒".
 */
private fun paramRefs(device: DeviceDto): List<ParamRef> {
    val props = device.state?.properties ?: emptyMap()
    val list = mutableListOf<ParamRef>()
    props["unlockMs"]?.toLongOrNull()?.let { ms ->
        list += ParamRef("开锁时长", "${ms / 1000} 秒", "门锁机械行程决定，建议 2~5 秒")
    }
    // An ajarMs of 0 is shown as disabled rather than as 0 seconds.
    props["ajarMs"]?.toLongOrNull()?.let { ms ->
        list += ParamRef("门未关告警", if (ms == 0L) "已关闭" else "${ms / 1000} 秒", "门开超过该时长触发告警")
    }
    props["hb"]?.toLongOrNull()?.let { ms ->
        list += ParamRef("心跳间隔", "${ms / 1000} 秒", "在线判定窗口 = 3 × 该值")
    }
    // Any present value other than "1" counts as off.
    props["allowHold"]?.let { v ->
        list += ParamRef("允许保持开锁", if (v == "1") "是（高风险）" else "否", "开启后可用 UNLOCK|-1 一直开门，默认关闭")
    }
    props["cards"]?.toIntOrNull()?.let { n ->
        list += ParamRef("白名单卡", "$n 张", "与云端台账不一致时服务端会自动重下发")
    }
    device.firmwareVersion?.let { fw ->
        list += ParamRef("固件版本", fw, "协议版本 ${device.protocolVersion}")
    }
    // Uptime of zero or less is omitted.
    device.state?.upSeconds?.takeIf { it > 0 }?.let { sec ->
        list += ParamRef("运行时长", formatUptime(sec), "设备重启会归零")
    }
    // Reset codes outside RESET_CODES are omitted rather than shown raw.
    device.state?.resetCode?.takeIf { it in RESET_CODES }?.let { code ->
        list += ParamRef("上次复位原因", code, "P 上电 / S 软件 / W 看门狗 / B 掉电 / E 异常")
    }
    // The device uid row is always added, so the returned list is never empty.
    list += ParamRef("设备编号", device.uid, "注册时的唯一标识，排障时提供给管理员")
    return list
}

/**
 * Shows only the two largest units. Example: 90061 s gives d=1, h=1, m=1 and prints "1 天 1 小时".
 * 3720 s prints "1 小时 2 分", and anything under a minute prints "0 分".
 */
private fun formatUptime(seconds: Long): String {
    val d = seconds / 86400
    val h = (seconds % 86400) / 3600
    val m = (seconds % 3600) / 60
    return when {
        d > 0 -> "$d 天 $h 小时"
        h > 0 -> "$h 小时 $m 分"
        else -> "$m 分"
    }
}

@Composable
private fun DeviceTitle(device: DeviceDto?) {
    // A null device or a blank name falls back to the generic title.
    Text(device?.name?.takeIf { it.isNotBlank() } ?: "设备详情")
}

@Composable
private fun BackNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack, content = DeviceDetailContent.backIcon)
}

@Composable
private fun TopBarActions(vm: DeviceDetailViewModel) {
    // Refresh calls the same load() that the retry button uses.
    IconButton(onClick = { vm.load() }, content = DeviceDetailContent.refreshIcon)
}

@Composable
private fun RowScope.RetryButtonContent() = DeviceDetailContent.retryLabel(this)

@Composable
private fun LazyItemScope.OfflineNotice() = DeviceDetailContent.offlineBanner(this)

@Composable
private fun ErrorItem(message: String) = DetailBanner(message, isError = true)

/**
 * Toggling is forwarded to vm.toggle(); StatusPanel decides when the control is clickable.
 */
@Composable
private fun DeviceControls(device: DeviceDto, vm: DeviceDetailViewModel, cmd: CommandUiState) =
    StatusPanel(device, cmd, onToggle = { vm.toggle() })

@Composable
private fun LazyItemScope.EventsHeader() = DeviceDetailContent.eventsTitle(this)

@Composable
private fun LazyItemScope.NoEventsItem() = DeviceDetailContent.noEvents(this)

@Composable
private fun LoadMoreItem(vm: DeviceDetailViewModel, loadingMore: Boolean) {
    // The button is removed while loadingMore is true, so loadMore can't be triggered again until
    // that flag clears.
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        if (loadingMore) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = { vm.loadMore() }, content = DeviceDetailContent.loadMoreLabel)
        }
    }
}

@Composable
private fun LazyItemScope.TrailingNote() = DeviceDetailContent.bottomSpacer(this)
