/*
 * Wraps an optional AbpErrorBody; a missing error field deserialises to null.
 */
package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

@Serializable
data class AbpErrorResponse(val error: AbpErrorBody? = null)
