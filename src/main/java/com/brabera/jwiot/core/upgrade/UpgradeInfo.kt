/*
 * Describes one offered app release, carried through several UpdateState variants.
 */
package com.brabera.jwiot.core.upgrade

data class UpgradeInfo(
    val versionName: String,
    val versionCode: Int,
    val changelog: String?,
    val mandatory: Boolean,
    val sizeBytes: Long,
    val canDownload: Boolean,
)
