/*
 * Shows one modal dialog chosen by the current UpdateState, and shows nothing for Idle. No state
 * changes happen here: each button hands off to one of the caller's callbacks (download, retry,
 * open install settings, dismiss), so the caller moves the state on and the dialog follows.
 * Checking, Downloading and Installing ignore back presses and outside taps, so they stay until
 * the state changes; Installing still has a cancel button. Byte counts go through formatSize.
 */
package com.brabera.jwiot.feature.upgrade

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brabera.jwiot.core.upgrade.UpdateState
import com.brabera.jwiot.core.upgrade.UpgradeInfo

import java.util.Locale

/**
 * 升级状态对话框：检查中、已最新、更新说明、下载进度、失败重试、安装兜底。
 */
@Composable
fun UpdateDialogHost(
    state: UpdateState,
    onDownload: (UpgradeInfo) -> Unit,
    onRetry: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    when (state) {
        UpdateState.Idle -> Unit
        // Both onDismissRequest and confirmButton are empty, so the user cannot close this dialog;
        // it closes only when the caller moves to another state.
        UpdateState.Checking -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("检查更新") },
            text = { Text("正在检查是否有新版本…") },
        )
        // Unlike Checking, this dialog can be closed both by the button and by tapping outside,
        // and both call onDismiss.
        UpdateState.UpToDate -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onDismiss) { Text("好") } },
            title = { Text("已是最新版本") },
            text = { Text("当前没有可用更新。") },
        )
        is UpdateState.InstallIncomplete -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onRetry) { Text("重新安装") } },
            dismissButton = { TextButton(onDismiss) { Text("稍后") } },
            title = { Text("更新未完成") },
            text = {
                Text("新版本（build ${state.expectedVersionCode}）没有装上，可能取消了系统安装弹窗，或安装被系统拦截。")
            },
        )
        is UpdateState.Available -> {
            val info = state.info
            // For a mandatory update, onDismissRequest does nothing and the dismiss button is left
            // out, so onDownload is the only way out of the dialog.
            AlertDialog(
                onDismissRequest = { if (!info.mandatory) onDismiss() },
                confirmButton = {
                    TextButton(onClick = { onDownload(info) }) {
                        // Only the label depends on canDownload; both labels call onDownload with
                        // the same info, and the caller decides what a download means.
                        Text(if (info.canDownload) "立即更新" else "去下载")
                    }
                },
                dismissButton = if (!info.mandatory) {
                    { TextButton(onClick = onDismiss) { Text("以后再说") } }
                } else {
                    null
                },
                title = { Text(if (info.mandatory) "必须更新" else "发现新版本") },
                text = {
                    Column {
                        Text("v${info.versionName}", style = MaterialTheme.typography.titleMedium)
                        // The changelog is shown only when it is non-null and not blank; its
                        // spacer sits inside the let, so a missing log leaves no extra gap.
                        info.changelog?.takeIf { it.isNotBlank() }?.let { log ->
                            Spacer(Modifier.height(8.dp))
                            Text(log, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "安装包 ${formatSize(info.sizeBytes)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
            )
        }
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("正在下载 v${state.info.versionName}") },
            text = {
                Column {
                    // A determinate bar needs a positive total. For example, received 5242880 of
                    // total 10485760 gives progress 0.5 and the text "5.0 MB / 10.0 MB".
                    if (state.total > 0) {
                        LinearProgressIndicator(
                            progress = { state.received.toFloat() / state.total.toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "${formatSize(state.received)} / ${formatSize(state.total)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // When the total is zero or negative it is unknown, so the bar is
                        // indeterminate and only the received count is shown.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "已下载 ${formatSize(state.received)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
        )
        is UpdateState.Installing -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            dismissButton = { TextButton(onDismiss) { Text("取消") } },
            title = { Text("请完成安装") },
            text = { Text("系统安装界面已打开。完成后会自动重启应用；若安装被取消，可稍后在「检查更新」里重新安装。") },
        )
        is UpdateState.Failed -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                when {
                    // The branch order matters: permissionBlocked is checked before retryable, so
                    // when both are set the button opens the install settings.
                    state.permissionBlocked -> TextButton(onOpenInstallSettings) { Text("去授权") }
                    state.retryable -> TextButton(onRetry) { Text("重试") }
                    else -> TextButton(onDismiss) { Text("好") }
                }
            },
            dismissButton = if (state.permissionBlocked || state.retryable) {
                { TextButton(onDismiss) { Text("取消") } }
            } else {
                null
            },
            title = { Text(if (state.permissionBlocked) "需要授权" else "更新失败") },
            text = { Text(state.message) },
        )
    }
}

/**
 * Divides by 1024 twice and rounds to one decimal, using Locale.CHINA so the decimal point is a
 * dot; for example, 1572864 bytes becomes "1.5 MB".
 */
private fun formatSize(bytes: Long): String {
    // Zero or negative sizes show a dash rather than "0.0 MB".
    if (bytes <= 0) return "—"
    val mb = bytes / 1024.0 / 1024.0
    return String.format(Locale.CHINA, "%.1f MB", mb)
}
