/*
 * Sends a lock or unlock command to a device over HTTP, then waits for its final status,
 * preferring a result pushed through the hub and falling back to polling the command by id. The
 * collector started in init passes each CommandResult event to onCommandResult. That method
 * completes the matching deferred in pending or, if none is registered yet, caches the result per
 * device in earlyResults. Because execute registers only after sendCommand returns, it checks that
 * cache right after registering, then maps the outcome to a CommandUiState with a ResultLevel.
 */
package com.brabera.jwiot.core.device

import com.brabera.jwiot.core.api.CommandDto
import com.brabera.jwiot.core.api.DeviceApi
import com.brabera.jwiot.core.api.SendCommandDto
import com.brabera.jwiot.core.realtime.CommandResultDto
import com.brabera.jwiot.core.realtime.DeviceHubClient
import com.brabera.jwiot.core.realtime.HubEvent
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

/**
 * 统一"发指令 → 优先实时 CommandResult → 轮询兜底 → 汇总人话"。
 */
class DeviceCommandRunner(
    private val api: DeviceApi,
    hub: DeviceHubClient,
) {
    /**
     * SupervisorJob keeps a failure in one child coroutine from cancelling this scope, which hosts
     * the hub collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Keyed by command id; onCommandResult and execute's finally block both remove entries, and
     * the map's atomic remove hands a deferred to only one of them.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<CommandDto>>()

    // 指令登记前 CommandResult 可能已到达(事件先于 pending 登记)。按 deviceId 缓存
    // "最近一条裁决"(连同 commandId),execute 登记后立刻消费,避免本次必走超时后的轮询兜底。
    private val earlyResults = ConcurrentHashMap<String, Triple<String, String, String?>>()

    private companion object {
        const val REALTIME_TIMEOUT_MS = 12_000L
    }

    init {
        // 订阅 CommandResult,按 commandId 完成对应 pending。
        scope.launch {
            hub.events.collect { ev ->
                if (ev is HubEvent.CommandResult) onCommandResult(ev.dto)
            }
        }
    }

    /** CommandResult 到达时完成对应 pending;尚未登记则按 deviceId 缓存。 */
    fun onCommandResult(dto: CommandResultDto) {
        // Removing rather than reading means a repeated result for the same command finds nothing
        // and falls through to the per-device cache.
        val deferred = pending.remove(dto.commandId)
        if (deferred != null) {
            deferred.complete(
                CommandDto(
                    id = dto.commandId,
                    deviceId = dto.deviceId,
                    status = dto.status,
                    result = dto.result,
                )
            )
        } else {
            // 事件先到(早于 execute 登记):按 deviceId 缓存最近一条裁决,
            // 由 execute 消费。后到覆盖先到,取最新。
            earlyResults[dto.deviceId] = Triple(dto.commandId, dto.status, dto.result)
        }
    }

    /**
     * 执行开/关门:发指令 → 等实时回报(≤12s) → 兜底轮询 → 返回终态描述。
     * 映射 HTTP 失败:401/403/409 给精确中文。
     */
    suspend fun execute(deviceId: String, unlocking: Boolean): CommandUiState {
        return try {
            // 1. 发指令(失败抛出上浮到 catch 映射)
            val sent = api.sendCommand(deviceId, SendCommandDto(if (unlocking) "UNLOCK" else "LOCK"))

            // 2. 登记 pending,等实时回报;若登记前已到达则立刻完成
            val deferred = CompletableDeferred<CommandDto>()
            // Registered only after the send returns; a result arriving before this line goes to
            // earlyResults instead.
            pending[sent.id] = deferred

            // 登记前本指令的终态已到 → 立刻完成,不等、不轮询;别的指令的裁决不算
            earlyResults.remove(deviceId)?.takeIf { it.first == sent.id }?.let { (_, status, result) ->
                deferred.complete(CommandDto(id = sent.id, deviceId = deviceId, status = status, result = result))
            }
            // The finally runs even if polling throws or the caller is cancelled, so no stale
            // deferred remains keyed by this id.
            val command = try {
                // If nothing completes the deferred within 12,000 ms, this yields null rather than
                // throwing.
                val terminal = withTimeoutOrNull(REALTIME_TIMEOUT_MS) { deferred.await() }

                // Worst case is about 12 s of realtime wait plus 15 × 800 ms = 12 s of polling,
                // plus request time.
                terminal ?: awaitByPolling(sent.id)
            } finally {
                // 清理残留 pending(超时未到达、被取消也要清)
                pending.remove(sent.id)
            }
            toUiState(command)
        } catch (e: HttpException) {
            CommandUiState.Done(
                when (e.code()) {
                    401 -> "登录已过期，请重新登录"
                    403 -> "无权操作该设备"
                    409 -> "设备离线或会话未知，未下发"
                    else -> "下发失败（HTTP ${e.code()}）"
                },
                ResultLevel.Error,
            )
        } catch (e: IOException) {
            CommandUiState.Done("网络异常，未下发", ResultLevel.Error)
        } catch (e: CancellationException) {
            // Rethrown so the generic Exception branch below does not turn cancellation of the
            // caller into an error message.
            throw e
        } catch (e: Exception) {
            CommandUiState.Done(e.message ?: "下发失败", ResultLevel.Error)
        }
    }

    /** 终态 → 人话。无/未知终态视作"Unconfirmed(未确认)"、绝不宣称成功。 */
    private fun toUiState(command: CommandDto?): CommandUiState {
        // A null command, from exhausted polling, or any status outside the three known ones lands
        // in the else branch as a Warning.
        return when (command?.status) {
            "Acked" -> CommandUiState.Done("已执行", ResultLevel.Success)
            "Failed" -> CommandUiState.Done("执行失败：${command?.result ?: "未知原因"}", ResultLevel.Error)
            "Unconfirmed" -> CommandUiState.Done("已下发，未确认，请到现场确认", ResultLevel.Warning)
            else -> CommandUiState.Done("已下发，未确认（等待超时）", ResultLevel.Warning)
        }
    }

    /** 实时未在超时内完成时的兜底轮询;超限返回 null(按未确认处理)。 */
    private suspend fun awaitByPolling(commandId: String): CommandDto? {
        repeat(15) {
            delay(800)
            // A failed single request counts as one used attempt instead of ending the loop.
            val polled = runCatching { api.getCommand(commandId) }.getOrNull()
            // Only these three statuses end polling; any other status keeps waiting.
            if (polled != null && (polled.status == "Acked" || polled.status == "Failed" || polled.status == "Unconfirmed")) {
                return polled
            }
        }
        return null
    }
}
