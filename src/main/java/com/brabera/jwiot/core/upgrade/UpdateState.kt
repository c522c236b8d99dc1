package com.brabera.jwiot.core.upgrade

/**
 * App 升级的全局状态机。
 * - Idle / UpToDate: 空闲 / 已是最新版本
 * - Checking: 正在检查更新
 * - Available: 有新版本可用
 * - Downloading: 下载中，received / total 为已接收量与总量
 * - Installing: 安装中
 * - InstallIncomplete: 安装未完成，expectedVersionCode 为期望安装的版本号
 * - Failed: 失败；retryable 表示可否重试，permissionBlocked=true 表示被权限阻止
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpgradeInfo) : UpdateState
    data class Downloading(val info: UpgradeInfo, val received: Long, val total: Long) : UpdateState
    data class Installing(val info: UpgradeInfo) : UpdateState
    /**
     * Holds only a version code, so no changelog or size stays available in this state.
     */
    data class InstallIncomplete(val expectedVersionCode: Int) : UpdateState
    /**
     * info may be null, so a failure can be reported without any UpgradeInfo.
     */
    data class Failed(
        val info: UpgradeInfo?,
        val message: String,
        val retryable: Boolean,
        val permissionBlocked: Boolean = false,
    ) : UpdateState
}
