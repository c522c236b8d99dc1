/*
 * Request body for AccountApi.changePassword; both passwords are required.
 */
package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordDto(
    val currentPassword: String,
    val newPassword: String,
)
