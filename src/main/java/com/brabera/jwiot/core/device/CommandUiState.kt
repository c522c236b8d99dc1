/*
 * UI states for a device command: idle, sending, or done with a message and level.
 */
package com.brabera.jwiot.core.device

sealed interface CommandUiState {
    data object Idle : CommandUiState

    data class Sending(val unlocking: Boolean) : CommandUiState

    data class Done(
        val message: String,
        val level: ResultLevel,
    ) : CommandUiState
}
