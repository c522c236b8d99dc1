/*
 * Tracks a password change as idle, submitting, succeeded, or failed with a message.
 */
package com.brabera.jwiot.feature.profile

sealed interface ChangePasswordState {
    data object Idle : ChangePasswordState
    data object Submitting : ChangePasswordState
    data object Success : ChangePasswordState
    data class Error(val message: String) : ChangePasswordState
}
