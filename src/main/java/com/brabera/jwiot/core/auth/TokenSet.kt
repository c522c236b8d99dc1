/*
 * Serializable token bundle with optional refresh and ID tokens and a 300-second default lifetime.
 */
package com.brabera.jwiot.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class TokenSet(
    val accessToken: String,
    val refreshToken: String? = null,
    val issuedAt: Long = 0L,
    val expiresInSeconds: Long = 300L,
    val idToken: String? = null
)
