/*
 * Renders the confirm button's label from the submitting flag; invoking it inside a RowScope, such
 * as a button's content slot, swaps the text for a spinner.
 */
package com.brabera.jwiot.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 修改密码对话框中确认按钮（TextButton）的内容：提交中显示进度圈，否则显示“确定”。
 */
internal class ChangePasswordButtonContent(val submitting: Boolean) {
    @Composable operator fun RowScope.invoke() {
        // A 16dp spinner with a 2dp stroke replaces the label while submitting.
        if (submitting) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        else Text("确定")
    }
}
