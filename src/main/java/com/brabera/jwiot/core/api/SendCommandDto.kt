/*
 * Serializable payload pairing a command with an optional argument, null when omitted.
 */
package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

@Serializable
data class SendCommandDto(
    val command: String,
    val arg: String? = null
)
