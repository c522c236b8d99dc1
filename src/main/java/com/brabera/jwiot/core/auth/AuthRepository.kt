/*
 * Obtains OIDC tokens by password grant, keeps them in memory and in private SharedPreferences,
 * and hands out an access token that is renewed by refresh grant once it comes within 30 seconds
 * of expiry. login and accessToken both call requestTokens and then save, which updates the cached
 * set, the stored JSON and loggedIn together; logout clears all three. The stored set is decoded
 * once at construction, so loggedIn starts true only when it was readable. profile reads id token
 * claims and falls back to the user name saved at login.
 */
package com.brabera.jwiot.core.auth

import android.content.Context
import android.util.Base64
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 登录态：向 OIDC token 端点换取 [TokenSet] 并持久化，过期前用 refresh token 续期。
 */
class AuthRepository(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Volatile because login writes it on an IO thread while accessToken may read it from OkHttp
     * threads; a stored value that fails to decode counts as no tokens.
     */
    @Volatile
    private var tokens: TokenSet? = prefs.getString(KEY_TOKENS, null)?.let {
        runCatching { json.decodeFromString(TokenSet.serializer(), it) }.getOrNull()
    }

    private val _loggedIn = MutableStateFlow(tokens != null)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    /** 用户名密码登录（password grant）。凭据被拒抛 [AuthException]，网络失败抛 IOException。 */
    suspend fun login(userName: String, password: String) = withContext(Dispatchers.IO) {
        val set = requestTokens(
            FormBody.Builder()
                .add("grant_type", "password")
                .add("client_id", AuthConfig.CLIENT_ID)
                .add("scope", AuthConfig.SCOPE)
                .add("username", userName)
                .add("password", password)
                .build(),
        )
        // Reached only after requestTokens returned, so a failed login stores neither the user
        // name nor tokens.
        prefs.edit().putString(KEY_USER, userName).apply()
        save(set)
    }

    /** 当前 access token；将过期时先用 refresh token 续期，续期被拒则登出并返回 null。 */
    @Synchronized
    fun accessToken(): String? {
        // The method is synchronized, so callers that find the token stale at the same time renew
        // it one after another. A later caller then reads the set saved by the earlier one and
        // returns it without a second refresh.
        val current = tokens ?: return null
        // Expiry in milliseconds with the skew taken off: issued at 1_000_000 with expires_in 300
        // gives 1_000_000 + 270 * 1000 = 1_270_000.
        val expiresAt = current.issuedAt + (current.expiresInSeconds - EXPIRY_SKEW_SECONDS) * 1000
        if (System.currentTimeMillis() < expiresAt) return current.accessToken
        // An expired set without a refresh token cannot be renewed, so the user is logged out.
        val refresh = current.refreshToken ?: run { logout(); return null }
        return try {
            val set = requestTokens(
                FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("client_id", AuthConfig.CLIENT_ID)
                    .add("refresh_token", refresh)
                    .build(),
            )
            save(set)
            set.accessToken
        } catch (e: AuthException) {
            // 只有续期被拒才登出；令牌端点的其他错误同网络失败，沿用旧 token。
            if (e.credentialsRejected) { logout(); null } else current.accessToken
        } catch (_: IOException) {
            // 网络失败不登出，沿用旧 token，由服务端判定。
            current.accessToken
        }
    }

    fun logout() {
        tokens = null
        prefs.edit().remove(KEY_TOKENS).remove(KEY_USER).apply()
        _loggedIn.value = false
    }

    /** 登录时的用户信息：id_token 的声明，缺省时用登录输入的用户名。 */
    fun profile(): UserProfile {
        val claims = tokens?.idToken?.let(::idTokenClaims)
        return UserProfile(
            userName = claims?.get("preferred_username")?.jsonPrimitive?.contentOrNull
                ?: prefs.getString(KEY_USER, null),
            name = claims?.get("name")?.jsonPrimitive?.contentOrNull,
        )
    }

    private fun requestTokens(form: FormBody): TokenSet {
        val request = Request.Builder().url(AuthConfig.tokenEndpoint).post(form).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Only 400 and 401 count as rejected credentials, which is what makes accessToken
                // log out; other statuses, such as 500, carry the code in the message.
                val rejected = response.code == 400 || response.code == 401
                throw AuthException(
                    if (rejected) "用户名或密码错误" else "登录失败（HTTP ${response.code}）",
                    credentialsRejected = rejected,
                )
            }
            val r = json.decodeFromString(TokenResponse.serializer(), response.body!!.string())
            // issuedAt is the device clock when the reply arrives; a reply without expires_in gets
            // 300 seconds from TokenResponse.
            return TokenSet(r.accessToken, r.refreshToken, System.currentTimeMillis(), r.expiresIn, r.idToken)
        }
    }

    private fun save(set: TokenSet) {
        tokens = set
        prefs.edit().putString(KEY_TOKENS, json.encodeToString(TokenSet.serializer(), set)).apply()
        _loggedIn.value = true
    }

    /**
     * Takes the second dot-separated segment, decodes it as unpadded URL-safe Base64 and parses a
     * JSON object; fewer than two segments, bad Base64 or non-object JSON all give null.
     */
    private fun idTokenClaims(idToken: String): JsonObject? = runCatching {
        val payload = Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        json.parseToJsonElement(String(payload)).jsonObject
    }.getOrNull()

    @Serializable
    private data class TokenResponse(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String? = null,
        @SerialName("expires_in") val expiresIn: Long = 300L,
        @SerialName("id_token") val idToken: String? = null,
    )

    private companion object {
        const val PREFS = "jwiot_auth"
        const val KEY_TOKENS = "tokens"
        const val KEY_USER = "user_name"
        const val EXPIRY_SKEW_SECONDS = 30L
    }
}
