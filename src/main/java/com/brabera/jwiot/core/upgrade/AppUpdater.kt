/*
 * Drives an in-app upgrade through the AppCenterUpgrade SDK. check keeps a positive result in
 * pending and publishes Available, then downloadAndInstall reuses pending to download the package
 * and hand it to the installer. Each step reports through one StateFlow. Manual calls also surface
 * Checking, UpToDate and errors, while automatic checks only surface Available.
 */
package com.brabera.jwiot.core.upgrade

import android.content.Context
import android.os.SystemClock
import com.brabera.appcenter.core.AppCenterError
import com.brabera.appcenter.core.AppCenterException
import com.brabera.appcenter.core.AppCenterUpgrade
import com.brabera.appcenter.core.UpgradeCheckResult
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用升级管理器：经 [AppCenterUpgrade] 检查更新、下载安装包并拉起系统安装器，
 * 进度与结果通过 [state] 暴露给 UI。
 */
class AppUpdater(context: Context) {

    private val sdk: AppCenterUpgrade = AppCenterUpgrade.builder(context.applicationContext)
        .baseUrl(BASE_URL)
        .identifier("YOUR_APP_IDENTIFIER")
        .build()

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** 最近一次 check 命中的结果，供 downloadAndInstall 使用。 */
    private var pending: UpgradeCheckResult? = null

    /** 冷启动消费上一轮外部安装回执：`notInstalled` 时提示安装未完成。 */
    fun consumeLastInstall() {
        sdk.consumeInstallResult(object : AppCenterUpgrade.Callback<AppCenterUpgrade.InstallResult> {
            override fun onSuccess(result: AppCenterUpgrade.InstallResult) {
                // Only the notInstalled state changes the UI; any other reported state leaves the
                // current state untouched.
                if (result.state == "notInstalled") {
                    _state.value = UpdateState.InstallIncomplete(result.expectedVersionCode)
                }
            }

            // 失败静默。
            override fun onError(e: AppCenterException) {}
        })
    }

    fun check(manual: Boolean = false) {
        // Automatic checks keep the current state until a result arrives, so a background check
        // never shows Checking or UpToDate.
        if (manual) _state.value = UpdateState.Checking
        sdk.check(object : AppCenterUpgrade.Callback<UpgradeCheckResult> {
            override fun onSuccess(value: UpgradeCheckResult) {
                if (!value.hasUpdate) {
                    // Cleared so a later downloadAndInstall cannot act on an update that is no
                    // longer offered.
                    pending = null
                    if (manual) _state.value = UpdateState.UpToDate
                    return
                }
                // Stored before Available is published, so the UI reacting to Available finds the
                // result ready for downloadAndInstall.
                pending = value
                _state.value = UpdateState.Available(value.toInfo())
            }

            // 自动检查失败静默；手动检查把错误映射成提示，可重试。
            override fun onError(e: AppCenterException) {
                if (manual) _state.value = UpdateState.Failed(
                    null,
                    when (e.error) {
                        AppCenterError.NETWORK -> "网络异常，请稍后重试"
                        AppCenterError.SERVER -> "更新服务暂时不可用"
                        else -> e.message ?: "检查更新失败"
                    },
                    true,
                )
            }
        })
    }

    /** 用 [pending] 下载安装包并拉起系统安装器；没有 [pending] 时重新检查。 */
    fun downloadAndInstall(info: UpgradeInfo) {
        // Without a stored result the passed info is ignored. A manual check runs instead, and the
        // caller must start the download again once Available reappears.
        val target = pending ?: run { check(manual = true); return }
        if (!target.hasDownload()) {
            _state.value = UpdateState.Failed(info, "该版本未提供安装包，请联系管理员", false)
            return
        }
        // Shows zero progress against the size from the check result until the SDK reports its own
        // total.
        _state.value = UpdateState.Downloading(info, 0L, info.sizeBytes)
        var lastEmit = 0L
        // 进度至少间隔 120ms 推送一次，下载完成时总会推送。
        sdk.download(target, { downloaded, total ->
            val now = SystemClock.elapsedRealtime()
            // Example: callbacks at 1000, 1050 and 1130 ms emit at 1000, skip 1050 because the gap
            // is 50 ms, and emit at 1130. A final callback with downloaded equal to total always
            // emits, but only when total is positive.
            if (now - lastEmit >= 120L || (total > 0L && downloaded >= total)) {
                lastEmit = now
                _state.value = UpdateState.Downloading(info, downloaded, total)
            }
        }, object : AppCenterUpgrade.Callback<File> {
            override fun onSuccess(file: File) {
                _state.value = UpdateState.Installing(info)
                // Installs the same checked result with the downloaded file; a successful launch
                // leaves the state at Installing.
                sdk.install(target, file, object : AppCenterUpgrade.Callback<Boolean> {
                    // 未能拉起安装器：引导授权安装未知应用，不可重试。
                    override fun onSuccess(launched: Boolean) {
                        // Passes true as the fourth argument, the same flag onError sets for a
                        // permission denial.
                        if (!launched) _state.value = UpdateState.Failed(
                            info,
                            "无法打开安装器，需要允许本应用安装未知应用",
                            false,
                            true,
                        )
                    }

                    override fun onError(e: AppCenterException) {
                        // 无权限时引导授权，其余显示错误信息。
                        val denied = e.error == AppCenterError.PERMISSION_DENIED
                        _state.value = UpdateState.Failed(
                            info,
                            if (denied) "需要允许本应用安装未知应用，才能继续更新" else (e.message ?: "安装失败"),
                            false,
                            denied,
                        )
                    }
                })
            }

            override fun onError(e: AppCenterException) {
                // 网络错误、下载中断、校验失败可重试。
                val msg = when (e.error) {
                    AppCenterError.CHECKSUM_MISMATCH -> "安装包校验失败，请重试"
                    AppCenterError.DOWNLOAD_FAILED -> "下载中断，请重试"
                    else -> e.message ?: "下载失败"
                }
                val retryable = e.error == AppCenterError.NETWORK ||
                    e.error == AppCenterError.DOWNLOAD_FAILED ||
                    e.error == AppCenterError.CHECKSUM_MISMATCH
                _state.value = UpdateState.Failed(info, msg, retryable)
            }
        })
    }

    /** Failed 状态下：有 info 续下载，没有 info（手动检查失败）重新检查；其他状态（如安装未完成）也重新检查。 */
    fun retry() {
        // The retryable flag is not read here. A Failed state with info goes back through
        // downloadAndInstall, which still needs pending.
        val info = (_state.value as? UpdateState.Failed)?.info
        if (info != null) downloadAndInstall(info) else check(manual = true)
    }

    fun dismiss() { _state.value = UpdateState.Idle }

    /**
     * A null versionName shows as a dash. The update counts as mandatory when isMandatory is set
     * or updateMode is 1 or 2.
     */
    private fun UpgradeCheckResult.toInfo() = UpgradeInfo(
        versionName ?: "—",
        versionCode,
        changelog,
        isMandatory || updateMode == 1 || updateMode == 2,
        size,
        hasDownload(),
    )

    private companion object {
        const val BASE_URL = "https://api.update.example"
    }
}
