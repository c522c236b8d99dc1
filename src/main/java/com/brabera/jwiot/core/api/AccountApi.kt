/*
 * Retrofit suspend endpoints for changing the account password and reading its profile.
 */
package com.brabera.jwiot.core.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

// ===== Account =====

interface AccountApi {
    /**
     * Returns nothing, so a non-2xx reply surfaces only as a thrown exception.
     */
    @POST("api/account/change-password")
    suspend fun changePassword(@Body body: ChangePasswordDto)

    @GET("api/account/my-profile")
    suspend fun myProfile(): MyProfileDto
}
