/*
 * Keeps one lock device's detail screen current: it loads the device and the first page of its
 * operation history over REST, then folds hub pushes for this device into the same flows. State
 * and online pushes patch the loaded device, and pushed events are prepended to the history with
 * duplicate keys dropped. Lock toggles go through the command runner. When the hub is
 * disconnected, toggles are followed by two silent REST refreshes, which keep local state if the
 * server snapshot is older.
 */
package com.brabera.jwiot.feature.devices.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabera.jwiot.core.api.DeviceApi
import com.brabera.jwiot.core.api.DeviceDto
import com.brabera.jwiot.core.api.DeviceOperationDto
import com.brabera.jwiot.core.api.DeviceStateDto
import com.brabera.jwiot.core.device.CommandUiState
import com.brabera.jwiot.core.device.DeviceCommandRunner
import com.brabera.jwiot.core.device.ResultLevel
import com.brabera.jwiot.core.realtime.DeviceHubClient
import com.brabera.jwiot.core.realtime.HubEvent
import com.brabera.jwiot.feature.devices.isOlderSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * 设备详情：订阅 [DeviceHubClient] 推送的状态/在线/事件实现实时更新。
 * REST 做首次加载、操作历史翻页与指令后的兜底刷新。
 */
class DeviceDetailViewModel(
    private val deviceId: String,
    private val api: DeviceApi,
    private val hub: DeviceHubClient,
    private val runner: DeviceCommandRunner,
) : ViewModel() {

    /**
     * Stays null until a fetch succeeds; the hub patch methods and toggle do nothing while it is
     * null.
     */
    private val _device = MutableStateFlow<DeviceDto?>(null)
    val device: StateFlow<DeviceDto?> = _device.asStateFlow()

    /**
     * Newest first: hub events are prepended and loadMore pages are appended, and both paths skip
     * keys already present.
     */
    private val _events = MutableStateFlow<List<DeviceOperationDto>>(emptyList())
    val events: StateFlow<List<DeviceOperationDto>> = _events.asStateFlow()

    /** Sending / Done(level) / Idle 状态机；由 [toggle] 驱动。 */
    private val _command = MutableStateFlow<CommandUiState>(CommandUiState.Idle)
    val command: StateFlow<CommandUiState> = _command.asStateFlow()

    /**
     * Starts true so the first screen shows a spinner; later reloads with a device already present
     * leave it false.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    /** 实时连接状态（透传 hub.connected）。 */
    val connected: StateFlow<Boolean> = hub.connected

    /**
     * The collector lives as long as viewModelScope, so pushes arriving before the first load
     * finishes are dropped by the null checks in the apply methods.
     */
    init {
        load()
        viewModelScope.launch {
            hub.events.collect { event ->
                when (event) {
                    is HubEvent.StateChanged -> if (event.dto.deviceId == deviceId) applyStateChanged(event)
                    is HubEvent.OnlineChanged -> if (event.dto.deviceId == deviceId) applyOnlineChanged(event)
                    is HubEvent.EventReceived -> if (event.dto.deviceId == deviceId) prependEvent(event)
                    is HubEvent.CommandResult -> {}
                }
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            try {
                // A retry after a failed first load shows the spinner again, because the device is
                // still null.
                _loading.value = _device.value == null
                val dto = fetchDevice()
                if (dto == null) {
                    _error.value = "设备不存在或无权查看"
                } else {
                    _device.value = dto
                    val page = api.listEvents(deviceId, skipCount = 0, maxResultCount = PAGE_SIZE)
                    _events.value = page.items
                    // For example, 20 items of a totalCount of 45 gives true; 12 of 12 gives
                    // false.
                    _hasMore.value = page.items.size < page.totalCount
                    _error.value = null
                }
            } catch (e: HttpException) {
                // The error keeps its previous message until a successful load clears it to null.
                _error.value = when (e.code()) {
                    401 -> "登录已过期，请重新登录"
                    403 -> "无权查看该门禁设备"
                    else -> "加载失败（HTTP ${e.code()}）"
                }
            } catch (_: IOException) {
                _error.value = "网络异常，请检查网络后重试"
            } catch (e: Exception) {
                _error.value = e.message ?: "加载失败"
            } finally {
                _loading.value = false
            }
        }
    }

    fun loadMore() {
        // Prevents overlapping page requests and requests past the end.
        if (_loadingMore.value || !_hasMore.value) return
        viewModelScope.launch {
            _loadingMore.value = true
            try {
                // The offset is the current list size, which includes hub-prepended events, so the
                // returned page can overlap items already shown; the key filter drops those.
                val next = api.listEvents(deviceId, skipCount = _events.value.size, maxResultCount = PAGE_SIZE)
                val existing = _events.value.map { it.key }.toSet()
                val merged = _events.value + next.items.filter { it.key !in existing }
                _events.value = merged
                // With overlap filtered out, merged can stay below totalCount, leaving hasMore
                // true for another page.
                _hasMore.value = merged.size < next.totalCount
            } catch (_: Exception) {
                // 翻页失败：静默保持已加载结果与 hasMore。
            } finally {
                _loadingMore.value = false
            }
        }
    }

    /** 开锁/锁门：连接时 readback 由 STATE_CHANGED 推送；断开时 REST 刷新兜底。*/
    fun toggle() {
        // Ignores taps before the device loads or while a command is already in flight.
        val current = _device.value ?: return
        if (_command.value is CommandUiState.Sending) return
        if (!current.online) {
            _command.value = CommandUiState.Done("设备离线，未下发", ResultLevel.Error)
            return
        }
        // Any lock value other than "unlocked" sends an unlock; only "unlocked" sends a lock.
        val unlock = current.lock != "unlocked"
        viewModelScope.launch {
            _command.value = CommandUiState.Sending(unlock)
            // The runner's result replaces Sending, so the state never stays stuck in Sending
            // after execute returns.
            _command.value = runner.execute(current.id, unlock)
            // 连接时 readback 自动更新；断开时立即 fetch 一次，延时后再 refresh 一次。
            if (connected.value) return@launch
            refreshSilently()
            // The second fetch gives the device time to report its new state after the first
            // fetch.
            delay(1500L)
            refreshSilently()
        }
    }

    /**
     * Push fields that are null keep the local values, and lastSeq, lastEvtSeq, upSeconds and
     * resetCode are always kept. With no local state, numbers default to 0 and properties default
     * to an empty map.
     */
    private fun applyStateChanged(event: HubEvent.StateChanged) {
        val s = event.dto
        val cur = _device.value ?: return
        _device.value = cur.copy(
            online = s.online,
            lastSeenAt = s.updatedAt ?: cur.lastSeenAt,
            state = DeviceStateDto(
                properties = s.properties ?: cur.state?.properties ?: emptyMap(),
                lastSeq = cur.state?.lastSeq ?: 0,
                lastEvtSeq = cur.state?.lastEvtSeq ?: 0,
                rssi = s.rssi ?: cur.state?.rssi ?: 0,
                upSeconds = cur.state?.upSeconds ?: 0,
                resetCode = cur.state?.resetCode,
                updatedAt = s.updatedAt ?: cur.state?.updatedAt,
            ),
        )
    }

    private fun applyOnlineChanged(event: HubEvent.OnlineChanged) {
        val s = event.dto
        val cur = _device.value ?: return
        _device.value = cur.copy(online = s.online, lastSeenAt = s.lastSeenAt ?: cur.lastSeenAt)
    }

    /**
     * Builds a history row from the push, using receivedAt and falling back to occurredAt, so it
     * shares the key scheme of REST rows.
     */
    private fun prependEvent(event: HubEvent.EventReceived) {
        val s = event.dto
        val item = DeviceOperationDto(
            kind = "event",
            eventId = s.id,
            occurredAt = s.receivedAt ?: s.occurredAt,
            type = s.type,
            detail = s.detail,
            result = s.result,
            operatorName = null,
            source = "device",
            sourceLabel = "现场",
            seq = s.evtSeq,
        )
        // 去重：同 key 已存在则丢弃。
        if (_events.value.any { it.key == item.key }) return
        _events.update { listOf(item) + it }
    }

    /** 详情只需单个设备：用 "lock" 过滤的列表按 id 匹配；缺失时 fallback 到 getDevice。 */
    private suspend fun fetchDevice(): DeviceDto? {
        // Only the first 200 lock devices are searched. A listDevices failure propagates to the
        // caller, while a getDevice failure becomes null.
        val page = api.listDevices(maxResultCount = 200, type = "lock")
        page.items.firstOrNull { it.id == deviceId }?.let { return it }
        return runCatching { api.getDevice(deviceId) }.getOrNull()
    }

    /** 静默刷新：[isOlderSnapshot] 比较时间戳决定是否落地服务端的在线/状态字段。 */
    private suspend fun refreshSilently() {
        // Any fetch failure or missing device leaves the current value untouched.
        val next = runCatching { fetchDevice() }.getOrNull() ?: return
        val cur = _device.value
        // 服务端返回比本地 state 更旧的快照时，沿用本地的 online、state 与 lastSeenAt，避免覆盖 hub 推送。
        val merged = if (cur != null && isOlderSnapshot(next.state?.updatedAt, cur.state?.updatedAt)) {
            // Fields other than online, lastSeenAt and state still come from the server copy.
            next.copy(online = cur.online, lastSeenAt = cur.lastSeenAt, state = cur.state)
        } else next
        _device.value = merged
    }

    private companion object {
        /**
         * Used for the first history page and for each loadMore request.
         */
        const val PAGE_SIZE = 20
    }
}
