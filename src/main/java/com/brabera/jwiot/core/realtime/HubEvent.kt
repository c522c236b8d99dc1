/*
 * Wraps each of the four realtime DTO types in its own case of a sealed interface, so a when over
 * HubEvent can cover every event.
 */
package com.brabera.jwiot.core.realtime

/**
 * 实时事件：DeviceStateChanged / DeviceOnlineChanged / DeviceEventReceived / CommandResult，
 * 各自持有原始 DTO。
 */
sealed interface HubEvent {
    data class StateChanged(val dto: DeviceStateChangedDto) : HubEvent
    data class OnlineChanged(val dto: DeviceOnlineChangedDto) : HubEvent
    data class EventReceived(val dto: DeviceEventReceivedDto) : HubEvent
    data class CommandResult(val dto: CommandResultDto) : HubEvent
}
