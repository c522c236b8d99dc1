/*
 * Holds one device command returned by the API, with its status, result and retry bookkeeping.
 */
package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

/**
 * Only id must be present in the JSON; any other missing field falls back to the default given
 * here.
 */
@Serializable
data class CommandDto(
    val id: String,
    val deviceId: String = "",
    val n: String = "",
    val seq: Long = 0,
    val command: String = "",
    val arg: String? = null,
    val status: String = "",
    val result: String? = null,
    val retryCount: Int = 0,
    val lastSentAt: String? = null,
    val ackedAt: String? = null,
    val creationTime: String? = null,
)
