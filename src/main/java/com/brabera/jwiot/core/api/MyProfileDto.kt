/*
 * Serializable profile shape with three optional name fields, each defaulting to null.
 */
package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

@Serializable
data class MyProfileDto(
    val userName: String? = null,
    val name: String? = null,
    val surname: String? = null,
)
