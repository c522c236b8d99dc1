/*
 * Holds the OIDC client ID, requested scopes and endpoint URLs.
 */
package com.brabera.jwiot.core.auth

import com.brabera.jwiot.core.env.EnvConfig

object AuthConfig {
    const val CLIENT_ID = "YOUR_CLIENT_ID"
    const val SCOPE = "openid profile email phone address roles offline_access JwIoT"
    /**
     * This is a getter, so each read consults EnvConfig again, and tokenEndpoint follows it.
     */
    val issuer: String get() = EnvConfig.oidcIssuer
    val tokenEndpoint: String get() = "$issuer/connect/token"
}
