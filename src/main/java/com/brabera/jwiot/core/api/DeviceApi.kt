/*
 * Declares Retrofit endpoints for devices: listing and fetching them, posting a command, then
 * polling that command by id, and paging a device's events.
 */
package com.brabera.jwiot.core.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DeviceApi {

    /**
     * Called with no arguments, it returns up to 200 devices; filters left null are left out of
     * the query.
     */
    @GET("api/app/device")
    suspend fun listDevices(
        @Query("maxResultCount") maxResultCount: Int = 200,
        @Query("filter") filter: String? = null,
        @Query("online") online: Boolean? = null,
        @Query("type") type: String? = null,
    ): PagedResult<DeviceDto>

    @GET("api/app/device/{id}")
    suspend fun getDevice(@Path("id") id: String): DeviceDto?

    @POST("api/app/device/{id}/commands")
    suspend fun sendCommand(
        @Path("id") id: String,
        @Body body: SendCommandDto,
    ): CommandDto

    /**
     * Takes the command's own id, not the device id, so callers pass CommandDto.id from
     * sendCommand.
     */
    @GET("api/app/command/{id}")
    suspend fun getCommand(@Path("id") id: String): CommandDto?

    @GET("api/app/device/{id}/events")
    suspend fun listEvents(
        @Path("id") id: String,
        @Query("skipCount") skipCount: Int = 0,
        @Query("maxResultCount") maxResultCount: Int = 20,
        @Query("sorting") sorting: String = "id desc",
    ): PagedResult<DeviceOperationDto>
}
