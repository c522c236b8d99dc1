/*
 * Holds a user's userName and name, either of which may be null.
 */
package com.brabera.jwiot.core.auth

data class UserProfile(
    val userName: String?,
    val name: String?
)
