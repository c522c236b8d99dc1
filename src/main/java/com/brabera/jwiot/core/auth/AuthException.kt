/*
 * Authentication error whose credentialsRejected flag, false by default, marks refused
 * credentials.
 */
package com.brabera.jwiot.core.auth

class AuthException(
    message: String,
    val credentialsRejected: Boolean = false
) : Exception(message)
