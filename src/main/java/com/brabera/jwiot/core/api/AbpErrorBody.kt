package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

// ===== 通用 =====
@Serializable
data class AbpErrorBody(val message: String? = null, val code: String? = null)
