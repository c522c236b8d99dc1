/*
 * Shows the signed-in user's devices as a list of cards, backed by a DeviceListViewModel that the
 * screen builds once from ApiClient.devices, AppContainer.hub and AppContainer.commandRunner. The
 * screen collects three flows from the view model: the list load state, a per-device command state
 * indexed by device id, and the real-time connection flag. Refresh, retry and each card's lock
 * badge call back into the view model (load, toggle), while tapping a card passes its id to
 * onOpenDevice. DeviceCard then combines the device data with its command state to choose the
 * badge, the auto-lock countdown and any result message.
 */
package com.brabera.jwiot.feature.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.api.DeviceDto
import com.brabera.jwiot.core.device.CommandUiState
import com.brabera.jwiot.core.device.ResultLevel
import com.brabera.jwiot.core.net.ApiClient
import kotlinx.coroutines.delay

/**
 * Entry composable; onOpenDevice receives the tapped device's id and defaults to a no-op, so the
 * list also works with no detail navigation wired up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceListScreen(
    onOpenDevice: (String) -> Unit = {},
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory below only runs the first time and the dependencies are captured once for that
    // owner's lifetime.
    val vm: DeviceListViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                DeviceListViewModel(
                    ApiClient.devices,
                    AppContainer.hub,
                    AppContainer.commandRunner,
                )
            }
        },
    )
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates pause while the screen is in the background and resume with the latest value.
    val state by vm.state.collectAsStateWithLifecycle()
    val cmdUi by vm.commands.collectAsStateWithLifecycle()
    val wsConnected by vm.connected.collectAsStateWithLifecycle()   // 实时连接状态

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设备列表") },
                actions = {
                    TextButton(onClick = { vm.load() }) { Text("刷新") }
                    TextButton(onClick = { AppContainer.auth.logout() }) { Text("退出") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Binding state to s gives a stable local, so the branches below can smart-cast to
            // each subtype and read its fields.
            when (val s = state) {
                is DeviceListUiState.Loading -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                is DeviceListUiState.Error -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            s.message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = { vm.load() }) { Text("重试") }
                        // Only an unauthorized error adds the re-login button; any other error
                        // offers retry alone.
                        if (s.unauthorized) {
                            Spacer(Modifier.height(8.dp))
                            Button(onClick = { AppContainer.auth.logout() }) { Text("重新登录") }
                        }
                    }
                }
                is DeviceListUiState.Content -> {
                    val devices = s.devices
                    // An empty Content list shows EmptyState in place of the list, so neither
                    // banner appears when there are no devices.
                    if (devices.isEmpty()) {
                        EmptyState()
                    } else {
                        // Offline devices are left out of both counts. For example, an online
                        // unlocked device, an online device with isUnsecured set, and an offline
                        // unlocked device give unlocked = 1 and keepOpen = 1, and keepOpen does
                        // not require the device to be unlocked.
                        val unlocked = devices.count { it.online && it.lock == "unlocked" }
                        val keepOpen = devices.count { it.online && it.isUnsecured }
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // 总览警示：在线且未上锁的门数，其中保持开锁的数量
                            if (unlocked > 0) {
                                // The banner appears only when unlocked is above zero, so a
                                // nonzero keepOpen alone never shows it.
                                UnlockedBanner(unlocked = unlocked, keepOpen = keepOpen)
                            }
                            // 实时连接断开提示
                            if (!wsConnected) {
                                DisconnectedBanner()
                            }
                            // weight(1f) gives the list only the height left below whichever
                            // banners are shown, and only the list scrolls.
                            LazyColumn(Modifier.weight(1f)) {
                                // Keying items by id keeps each card's remembered countdown
                                // attached to its device when the list reorders; LazyColumn
                                // rejects duplicate keys, so ids must be unique within the list.
                                items(devices, key = { it.id }) { d ->
                                    val cmdState = cmdUi[d.id]
                                    // cmdState is null when the command map has no entry for this
                                    // device, and the card then behaves as idle.
                                    DeviceCard(
                                        dto = d,
                                        cmdState = cmdState,
                                        onToggle = { vm.toggle(d) },
                                        onClick = { onOpenDevice(d.id) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 顶部总览条：未上锁的门数，以及其中保持开锁（不会自动上锁）的数量 */
@Composable
private fun UnlockedBanner(unlocked: Int, keepOpen: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(WarnOrangeBg)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.LockOpen, contentDescription = null, modifier = Modifier.size(16.dp), tint = WarnOrange)
        Spacer(Modifier.size(8.dp))
        // For unlocked = 3 and keepOpen = 1 both clauses are joined; with keepOpen = 0 only the
        // first clause is used.
        val text = buildString {
            append("有 $unlocked 扇门未上锁")
            if (keepOpen > 0) append("，其中 $keepOpen 扇为保持开锁（不会自动上锁）")
        }
        Text(text, color = WarnOrange, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A stateless strip shown whenever the view model's connected flag is false. It has no retry
 * action of its own.
 */
@Composable
private fun DisconnectedBanner() {
    Text(
        "实时连接已断开，正在重连…（状态可能滞后）",
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shown only for a successful load that returned no devices; a failed load takes the Error branch
 * instead.
 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("暂无可用设备", style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "请联系管理员为你的账号授权设备",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * 设备卡片：
 * - 名称 + 在线点与信号强度
 * - 点击卡片整体进详情页；右侧「开门/上锁」徽章单独可点
 */
@Composable
internal fun DeviceCard(
    dto: DeviceDto,
    cmdState: CommandUiState?,
    onToggle: () -> Unit,
    onClick: () -> Unit,
) {
    // lock 不是 "unlocked" 时徽章显示「开门」，否则显示「上锁」
    val showUnlock = dto.lock != "unlocked"
    // While a command is Sending, the badge is replaced by a spinner, so this card offers no
    // second toggle until the state changes.
    val busy = cmdState is CommandUiState.Sending
    val visual = visualOf(dto)
    // Any severity other than Safe switches the card to alert styling: a faint tinted background,
    // a 2 dp tinted border, a larger title, and a tinted subtitle.
    val isAlert = visual.severity != Severity.Safe
    // 本地倒计时，设备 id、剩余时间或状态更新时间变化时重置
    var remaining by remember(dto.id, dto.remainMs, dto.state?.updatedAt) { mutableStateOf(dto.remainMs) }
    // The effect uses the same keys as the remember above, so a new remainMs or updatedAt both
    // resets remaining and restarts this loop; without matching keys the loop could keep ticking a
    // stale value.
    LaunchedEffect(dto.id, dto.remainMs, dto.state?.updatedAt) {
        // Ticks once a second and stops once remaining reaches zero; coerceAtLeast stops a
        // non-multiple of 1000 from going negative.
        while (remaining > 0L) {
            delay(1000L)
            remaining = (remaining - 1000).coerceAtLeast(0L)
        }
    }
    // Rounds up to whole seconds. For example, 2500 ms shows 3 s, then 1500 shows 2, then 500
    // shows 1, and the next tick clamps to 0, which ends the countdown text.
    val remainSec = (remaining + 999) / 1000
    val subtitle = when {
        // The countdown replaces the visual subtitle only for an online, unlocked device without
        // isUnsecured while time remains; every other case uses visual.subtitle.
        dto.online && dto.lock == "unlocked" && !dto.isUnsecured && remaining > 0 ->
            "$remainSec 秒后自动上锁"
        else -> visual.subtitle
    }

    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isAlert) visual.tint.copy(alpha = 0.06f)
            else MaterialTheme.colorScheme.surfaceContainerLow,
        ),
        border = if (isAlert) BorderStroke(2.dp, visual.tint) else null,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(dto.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // 在线点 + 信号强度
                Box(
                    modifier = Modifier.size(7.dp).background(
                        if (dto.online) SafeGreen else OfflineGray, CircleShape
                    ),
                )
                Spacer(Modifier.size(6.dp))
                // A reading of 0 is treated as absent, so the label shows only the online text
                // with no dBm suffix.
                val rssi = dto.state?.rssi?.takeIf { it != 0 }
                Text(
                    if (dto.online) {
                        buildString { append("在线"); if (rssi != null) append(" · $rssi dBm") }
                    } else "离线",
                    color = if (dto.online) SafeGreen else OfflineGray,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The non-null assertion below holds because isNullOrBlank has already excluded null,
            // and blank locations are not shown at all.
            if (!dto.location.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(dto.location!!, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(10.dp))
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            Spacer(Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon, title text and tint all come from the same visualOf(dto) result, so
                // they always match one another.
                Icon(visual.icon, contentDescription = null, modifier = Modifier.size(34.dp), tint = visual.tint)
                Spacer(Modifier.size(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        visual.title, color = visual.tint,
                        style = if (isAlert) MaterialTheme.typography.headlineSmall
                        else MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        subtitle,
                        color = if (isAlert) visual.tint else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.size(8.dp))

                // 命令发送中显示进度圈，否则显示开门/上锁徽章
                if (busy) {
                    // The spinner uses the card's tint so it stays in the same colour as the badge
                    // it replaces.
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = visual.tint,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // 局部可点徽章
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(visual.tint.copy(alpha = 0.14f))
                            .clickable(onClick = onToggle, enabled = dto.online)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Online and any lock value other than "unlocked" gives the unlock label,
                        // online and "unlocked" gives the lock label, and offline always shows the
                        // offline label.
                        Text(
                            if (dto.online) { if (showUnlock) "开门" else "上锁" } else "离线",
                            color = if (dto.online) visual.tint else OfflineGray,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.size(2.dp))
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (dto.online) visual.tint else OfflineGray,
                        )
                    }
                }
            }

            // 命令结果文案（非 success 级时显示在卡片下方）
            val doneInfo = (cmdState as? CommandUiState.Done)?.takeIf { it.level != ResultLevel.Success }
            // Only a finished command whose level is not Success leaves a message; Sending, no
            // entry, and successful results show nothing here.
            if (doneInfo != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    doneInfo.message,
                    color = when (doneInfo.level) {
                        // Warnings use the same orange as the unlocked banner, and errors use the
                        // theme's error colour.
                        ResultLevel.Warning -> WarnOrange
                        ResultLevel.Error -> MaterialTheme.colorScheme.error
                        ResultLevel.Success -> SafeGreen
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
