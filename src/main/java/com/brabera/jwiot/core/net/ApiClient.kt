/*
 * Builds the backend Retrofit services when init is called, using EnvConfig's base URL and an
 * interceptor that adds a bearer token from AuthRepository. devices and account are lateinit, so
 * reading them before init throws.
 */
package com.brabera.jwiot.core.net

import com.brabera.jwiot.core.api.AccountApi
import com.brabera.jwiot.core.api.DeviceApi
import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.env.EnvConfig
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Retrofit 客户端：基于 EnvConfig.apiBase，请求带上 auth 的 Bearer token。 */
object ApiClient {
    lateinit var devices: DeviceApi
        private set
    lateinit var account: AccountApi
        private set

    private val json = Json { ignoreUnknownKeys = true }

    fun init(auth: AuthRepository) {
        val http = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = auth.accessToken()
                val request = chain.request().newBuilder()
                // accessToken may block on a refresh call; with no token the request goes out
                // without an Authorization header.
                if (token != null) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }
            .build()
        // The trailing slash is appended because Retrofit rejects a base URL that does not end in
        // '/'.
        val retrofit = Retrofit.Builder()
            .baseUrl("${EnvConfig.apiBase}/")
            .client(http)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
        devices = retrofit.create(DeviceApi::class.java)
        account = retrofit.create(AccountApi::class.java)
    }
}
