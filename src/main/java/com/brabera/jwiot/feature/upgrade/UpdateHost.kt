/*
 * Connects the app updater to the root UI. The updater's state flow is the single source the
 * dialog renders from. The startup effect, the resume observer and the dialog callbacks change
 * that state only by calling the updater.
 */
package com.brabera.jwiot.feature.upgrade

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.upgrade.AppUpdater
import com.brabera.jwiot.core.upgrade.InstallPermission
import com.brabera.jwiot.core.upgrade.UpdateState
import kotlinx.coroutines.delay

/**
 * 应用根部宿主：
 *  - 启动时触发一次检查。
 *  - 把 [UpdateState] 交给 [UpdateDialogHost] 渲染。
 *  - 从系统“安装未知应用”授权页带回前台时，若仍是 [UpdateState.Failed] 且关联授权限制，
 *    自动重试。
 */
@Composable
fun UpdateHost(
    updater: AppUpdater = AppContainer.updater,
) {
    // Collection pauses while the lifecycle is below STARTED, so the dialog only follows state
    // changes while visible.
    val state by updater.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // The Unit key runs this once per entry into composition, not on recomposition. The last
    // install is consumed before the check, which waits 1500 ms.
    LaunchedEffect(Unit) {
        // 读一次 “刚安装到的版本”。
        updater.consumeLastInstall()
        delay(1500)
        updater.check()
    }

    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Reads the flow's current value at the moment of resume.
                val s = updater.state.value
                // All three conditions must hold. A failure not tied to permission, or permission
                // still denied, leaves the state untouched.
                if (s is UpdateState.Failed && s.permissionBlocked && InstallPermission.isGranted(context)) {
                    updater.retry()
                }
            }
        }
        lifecycle.addObserver(observer)
        // The lifecycle and context keys mean a change to either removes this observer and
        // registers a fresh one.
        onDispose { lifecycle.removeObserver(observer) }
    }

    UpdateDialogHost(
        state = state,
        onDownload = { updater.downloadAndInstall(it) },
        onRetry = { updater.retry() },
        onOpenInstallSettings = { InstallPermission.openSettings(context) },
        onDismiss = { updater.dismiss() },
    )
}
