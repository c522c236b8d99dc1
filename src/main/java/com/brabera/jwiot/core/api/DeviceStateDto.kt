/*
 * Carries a device's reported properties, sequence counters, signal strength and uptime as one
 * serializable snapshot.
 */
package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts input that omits any key.
 */
@Serializable
data class DeviceStateDto(
    val properties: Map<String, String> = emptyMap(),
    val lastSeq: Long = 0,
    val lastEvtSeq: Long = 0,
    val rssi: Int = 0,
    val upSeconds: Long = 0,
    val resetCode: String? = null,
    val updatedAt: String? = null
)
