/*
 * Exposes the backend API base and OIDC issuer from build-time BuildConfig fields.
 */
package com.brabera.jwiot.core.env

import com.brabera.jwiot.BuildConfig

/** 环境配置：后端地址取自 BuildConfig。 */
object EnvConfig {
    val apiBase: String get() = BuildConfig.API_BASE
    val oidcIssuer: String get() = BuildConfig.OIDC_ISSUER
}
