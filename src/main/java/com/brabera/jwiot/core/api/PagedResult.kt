package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

/** ABP 分页结果。 */
@Serializable
data class PagedResult<T>(
    val items: List<T> = emptyList(),
    val totalCount: Long = 0,
)
