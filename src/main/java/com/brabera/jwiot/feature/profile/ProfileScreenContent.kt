/*
 * Lays out the profile screen body as a scrollable column: a header, a card of menu rows, a
 * separate logout card and a centred version footer. The class owns no state of its own. Menu rows
 * only flip the caller's MutableState dialog flags, reset the view model or trigger the updater,
 * so showing the dialogs is left to whoever reads those flags. It is meant to be invoked as
 * Scaffold content, taking the Scaffold's inner padding.
 */
package com.brabera.jwiot.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.auth.UserProfile

/**
 * ProfileScreen 的 Scaffold 内容：个人信息头、菜单卡片、退出登录卡片与版本信息。
 */
internal class ProfileScreenContent(
    val auth: AuthRepository,
    val profileState: State<UserProfile?>,
    val viewModel: ProfileViewModel,
    val showPasswordDialog: MutableState<Boolean>,
    val showNotifyDialog: MutableState<Boolean>,
    val showAboutDialog: MutableState<Boolean>,
    val onLogout: () -> Unit,
) {
    @Composable operator fun invoke(padding: PaddingValues) {
        // The padding is applied before verticalScroll, so the insets stay fixed and only the
        // content inside them scrolls.
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null profileState value makes the header fall back to auth.profile(), so the
            // header always gets a profile from one of the two sources.
            ProfileHeader(profileState.value ?: auth.profile())

            Spacer(modifier = Modifier.height(8.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ),
            ) {
                // Keyed on viewModel, so the lambda is rebuilt only when a different view model
                // instance is passed in. Otherwise MenuRow receives the same instance on each
                // recomposition.
                val onPasswordClick: () -> Unit = remember(viewModel) {
                    {
                        // reset runs before the flag is set, so the password dialog is composed
                        // only after the view model has been cleared.
                        viewModel.reset()
                        showPasswordDialog.value = true
                    }
                }
                MenuRow(Icons.Filled.Lock, "修改密码", onClick = onPasswordClick)
                RowDivider()
                // The unkeyed remember creates this lambda once for the lifetime of this
                // composition slot. The same holds for the other unkeyed handlers below.
                val onCheckUpdate: () -> Unit = remember { { AppContainer.updater.check(true) } }
                MenuRow(Icons.Filled.Refresh, "检查更新", onClick = onCheckUpdate)
                RowDivider()
                val onNotifyClick: () -> Unit = remember { { showNotifyDialog.value = true } }
                MenuRow(Icons.Filled.Notifications, "通知设置", onClick = onNotifyClick)
                RowDivider()
                val onAboutClick: () -> Unit = remember { { showAboutDialog.value = true } }
                MenuRow(Icons.Filled.Info, "关于", onClick = onAboutClick)
                RowDivider()
                // Both the version row and the About row open the same dialog. The row's "0.1.19"
                // literal is repeated in the footer text, so the two must be changed together.
                val onVersionClick: () -> Unit = remember { { showAboutDialog.value = true } }
                MenuRow(Icons.Filled.Info, "版本号", "0.1.19", onClick = onVersionClick)
            }

            Spacer(modifier = Modifier.height(8.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ),
            ) {
                // Logout is passed straight through to the caller's onLogout. The destructive flag
                // gives this row its distinct styling, and its own card keeps it apart from the
                // menu above.
                MenuRow(Icons.AutoMirrored.Filled.Logout, "退出登录", onClick = onLogout, destructive = true)
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "聚能联 · v0.1.19",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )

            // A trailing spacer leaves 24dp of room below the footer at the end of the scroll.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
