/*
 * Serializable record of one device operation, a command or an event; defaults let absent fields
 * decode, and it computes a key and a command check from its fields.
 */
package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceOperationDto(
    val kind: String = "event",
    val commandId: String? = null,
    val eventId: Long? = null,
    val occurredAt: String? = null,
    val type: String = "",
    val detail: String? = null,
    val result: String = "",
    val status: String? = null,
    val operatorName: String? = null,
    val source: String = "",
    val sourceLabel: String = "",
    val seq: Long = 0,
) {
    /**
     * Uses commandId, then eventId, then seq: an event with eventId 42 and no commandId gets
     * "event-42".
     */
    val key: String get() = "$kind-${commandId ?: eventId ?: seq}"
    val isCommand: Boolean get() = kind == "command"
}
