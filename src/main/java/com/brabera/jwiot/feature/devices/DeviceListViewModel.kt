/*
 * Holds the UI state for a list of lock devices, fed by a REST fetch and by realtime hub events.
 * `load` replaces the list wholesale, hub events patch single entries in place, and
 * `refreshSilently` merges a fresh fetch without dropping newer hub data. A separate per-device
 * map tracks lock/unlock commands, which `toggle` sends through the command runner. When the hub
 * is disconnected, `toggle` falls back to polling twice after each command.
 */
package com.brabera.jwiot.feature.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.api.DeviceApi
import com.brabera.jwiot.core.api.DeviceDto
import com.brabera.jwiot.core.api.DeviceStateDto
import com.brabera.jwiot.core.device.CommandUiState
import com.brabera.jwiot.core.device.DeviceCommandRunner
import com.brabera.jwiot.core.device.ResultLevel
import com.brabera.jwiot.core.notify.DeviceNameCache
import com.brabera.jwiot.core.realtime.DeviceHubClient
import com.brabera.jwiot.core.realtime.HubEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

class DeviceListViewModel(
    private val api: DeviceApi,
    private val hub: DeviceHubClient,
    private val runner: DeviceCommandRunner
) : ViewModel() {

    private val _state = MutableStateFlow<DeviceListUiState>(DeviceListUiState.Loading)
    val state: StateFlow<DeviceListUiState> = _state.asStateFlow()

    private val _commands = MutableStateFlow<Map<String, CommandUiState>>(emptyMap())
    val commands: StateFlow<Map<String, CommandUiState>> = _commands.asStateFlow()

    /**
     * Re-exposes the hub's connection flow; `toggle` reads its current value to decide whether to
     * poll.
     */
    val connected: StateFlow<Boolean> = hub.connected

    init {
        load()
        // The collection lives until the ViewModel is cleared, so every hub event is applied for
        // the screen's whole lifetime.
        viewModelScope.launch { hub.events.collect { applyHubEvent(it) } }
    }

    fun load() {
        viewModelScope.launch {
            // Loading is set before the fetch so a retry shows progress, then it is replaced by
            // Content or Error.
            _state.value = DeviceListUiState.Loading
            _state.value = fetchState()
        }
    }

    fun toggle(device: DeviceDto) {
        // Ignores repeat taps while a command for this device is still in flight.
        if (_commands.value[device.id] is CommandUiState.Sending) return
        if (!device.online) {
            setCommand(device.id, CommandUiState.Done("设备离线，未下发", ResultLevel.Error))
            return
        }
        // The target is the opposite of the lock field. "unlocked" gives turnOn false, while
        // "locked", null or any other value gives true.
        val turnOn = device.lock != "unlocked"
        viewModelScope.launch {
            setCommand(device.id, CommandUiState.Sending(turnOn))
            // Overwrites Sending with the runner's final Done-style result for this device.
            setCommand(device.id, runner.execute(device.id, turnOn))
            // Without the realtime hub, poll the list to pick up the new state
            if (!connected.value) {
                refreshSilently()
                delay(1500)
                refreshSilently()
            }
        }
    }

    internal fun applyHubEvent(event: HubEvent) {
        when (event) {
            is HubEvent.StateChanged -> applyStateChanged(event)
            is HubEvent.OnlineChanged -> applyOnlineChanged(event)
            is HubEvent.CommandResult,
            is HubEvent.EventReceived -> Unit
        }
    }

    private fun applyStateChanged(event: HubEvent.StateChanged) {
        val dto = event.dto
        val deviceId = dto.deviceId
        // Missing fields fall back to the old entry. For example, a null rssi with no old state
        // becomes 0, and the sequence counters are always kept from the old state.
        updateDevice(deviceId) { old ->
            old.copy(
                online = dto.online,
                lastSeenAt = dto.updatedAt ?: old.lastSeenAt,
                state = DeviceStateDto(
                    properties = dto.properties ?: old.state?.properties ?: emptyMap(),
                    lastSeq = old.state?.lastSeq ?: 0,
                    lastEvtSeq = old.state?.lastEvtSeq ?: 0,
                    rssi = dto.rssi ?: old.state?.rssi ?: 0,
                    upSeconds = old.state?.upSeconds ?: 0,
                    resetCode = old.state?.resetCode,
                    updatedAt = dto.updatedAt ?: old.state?.updatedAt
                )
            )
        }
    }

    private fun applyOnlineChanged(event: HubEvent.OnlineChanged) {
        val dto = event.dto
        val deviceId = dto.deviceId
        updateDevice(deviceId) { old ->
            old.copy(
                online = dto.online,
                lastSeenAt = dto.lastSeenAt ?: old.lastSeenAt
            )
        }
    }

    private fun updateDevice(deviceId: String, transform: (DeviceDto) -> DeviceDto) {
        // Events arriving while the list is Loading or Error are dropped, not queued.
        val current = _state.value as? DeviceListUiState.Content ?: return
        _state.value = DeviceListUiState.Content(
            current.devices.map { if (it.id == deviceId) transform(it) else it }
        )
    }

    private suspend fun fetchState(): DeviceListUiState =
        try {
            val envelope = api.listDevices(type = "lock")
            DeviceNameCache.put(AppContainer.appContext, envelope.items)
            DeviceListUiState.Content(envelope.items)
        } catch (e: HttpException) {
            DeviceListUiState.Error(
                message = when (e.code()) {
                    401 -> "登录已过期，请重新登录"
                    403 -> "无权查看设备（缺少权限或未授权）"
                    409 -> "设备离线或会话未知"
                    else -> "服务异常（HTTP ${e.code()}）"
                },
                unauthorized = e.code() == 401
            )
        } catch (e: IOException) {
            DeviceListUiState.Error("网络异常，请检查网络后重试")
        } catch (e: Exception) {
            DeviceListUiState.Error(e.message ?: "加载失败")
        }

    private suspend fun refreshSilently() {
        // Any failure leaves the current state untouched, including an existing Error or Loading.
        val envelope = runCatching { api.listDevices(type = "lock") }.getOrNull() ?: return
        DeviceNameCache.put(AppContainer.appContext, envelope.items)
        // Always writes Content on success, so a previous Error screen is replaced.
        _state.value = DeviceListUiState.Content(mergeKeepingNewer(envelope.items))
    }

    // Keeps the current entry when the fetched snapshot is older than what the hub already delivered
    private fun mergeKeepingNewer(incoming: List<DeviceDto>): List<DeviceDto> {
        val current = (_state.value as? DeviceListUiState.Content)?.devices.orEmpty()
        // With no current list, the fetched items are used as they are.
        if (current.isEmpty()) return incoming
        // Devices missing from `incoming` disappear, and new ones are taken fresh.
        val currentById = current.associateBy { it.id }
        return incoming.map { fresh ->
            val old = currentById[fresh.id] ?: return@map fresh
            // When `isOlderSnapshot` flags the fetched timestamp as older, online, lastSeenAt and
            // state come from the current entry while the other fields come from the fetch.
            if (isOlderSnapshot(fresh.state?.updatedAt, old.state?.updatedAt)) {
                fresh.copy(online = old.online, lastSeenAt = old.lastSeenAt, state = old.state)
            } else {
                fresh
            }
        }
    }

    private fun setCommand(deviceId: String, value: CommandUiState) {
        // `update` applies the copy-and-add atomically, so concurrent commands for different
        // devices don't overwrite each other's entries.
        _commands.update { it + (deviceId to value) }
    }
}
