/*
 * Builds the me tab: a Scaffold with a title bar whose body is drawn by ProfileScreenContent, plus
 * dialogs for changing the password, notification settings and the app version. ProfileScreen owns
 * three MutableState flags, passes them to ProfileScreenContent, and shows each dialog while its
 * flag is true; each dialog's dismiss clears its own flag. ProfileViewModel supplies the profile
 * flow and the password-change state. The header, menu row and divider composables are internal
 * pieces for building the body.
 */
package com.brabera.jwiot.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brabera.jwiot.BuildConfig
import com.brabera.jwiot.R
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.auth.UserProfile
import com.brabera.jwiot.core.net.ApiClient
import com.brabera.jwiot.core.notify.NotificationSettings
import com.brabera.jwiot.feature.discover.CommonTopAppBar

/** “我的”标签页：[ProfileScreenContent] 加上修改密码、通知设置与关于对话框。 */
@Composable
fun ProfileScreen(onLogout: () -> Unit) {
    // The factory runs only when no ProfileViewModel exists for this back stack entry yet, so
    // ApiClient.init must have run before this screen first appears.
    val vm: ProfileViewModel = viewModel { ProfileViewModel(ApiClient.account, AppContainer.auth) }
    // Kept as State rather than read here, so the value is read inside ProfileScreenContent when
    // it draws.
    val profile = vm.profile.collectAsStateWithLifecycle()
    val showPassword = remember { mutableStateOf(false) }
    val showNotify = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    // A fresh ProfileScreenContent is built on each recomposition; invoking it with the Scaffold
    // padding draws the body.
    val content = ProfileScreenContent(AppContainer.auth, profile, vm, showPassword, showNotify, showAbout, onLogout)
    Scaffold(topBar = { CommonTopAppBar(title = "我的") }) { padding -> content(padding) }
    // Dialogs sit outside the Scaffold and are composed only while their flag is true, so closing
    // one also drops its remembered field state.
    if (showPassword.value) ChangePasswordDialog(vm) { showPassword.value = false }
    if (showNotify.value) NotificationSettingsDialog { showNotify.value = false }
    if (showAbout.value) AboutDialog { showAbout.value = false }
}

/**
 * The title falls back from name to userName to a dash, and userName is repeated as a second line
 * when present; with name null and userName u1, u1 appears on both lines.
 */
@Composable
internal fun ProfileHeader(profile: UserProfile) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.Person,
            contentDescription = null,
            modifier = Modifier.size(56.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape).padding(12.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
        Spacer(Modifier.size(16.dp))
        Column {
            Text(profile.name ?: profile.userName ?: "—", style = MaterialTheme.typography.titleLarge)
            profile.userName?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * A full-width clickable row with icon, a title that takes the remaining width, and an optional
 * trailing value; destructive paints icon and title in the error colour.
 */
@Composable
internal fun MenuRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        Spacer(Modifier.size(16.dp))
        Text(title, color = color, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * The 54 dp inset lines the divider up with the row text in MenuRow: 16 dp padding + 22 dp icon +
 * 16 dp spacer.
 */
@Composable
internal fun RowDivider() {
    HorizontalDivider(Modifier.padding(start = 54.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

/**
 * Shows three password fields until the view model reports Success, then a confirmation text with
 * only an OK button. While Submitting, outside taps and Cancel are ignored and the confirm button
 * is disabled. The typed values live only in this dialog, so closing it discards them.
 */
@Composable
private fun ChangePasswordDialog(vm: ProfileViewModel, onDismiss: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val submitting = state is ChangePasswordState.Submitting
    val done = state is ChangePasswordState.Success
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("修改密码") },
        text = {
            if (done) {
                Text("密码已修改，下次登录请使用新密码。")
            } else {
                Column {
                    PasswordField(current, { current = it }, "当前密码")
                    PasswordField(new, { new = it }, "新密码")
                    PasswordField(confirm, { confirm = it }, "确认新密码")
                    (state as? ChangePasswordState.Error)?.let {
                        // Only the Error state shows a message, below the fields.
                        Text(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (done) {
                TextButton(onDismiss) { Text("好") }
            } else {
                // No checks happen here; the three raw values go to changePassword as typed.
                TextButton(onClick = { vm.changePassword(current, new, confirm) }, enabled = !submitting) {
                    // The button content is built from the submitting flag and invoked in the
                    // button's row scope.
                    with(ChangePasswordButtonContent(submitting)) { invoke() }
                }
            }
        },
        dismissButton = if (done) null else {
            { TextButton(onDismiss, enabled = !submitting) { Text("取消") } }
        },
    )
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
}

/**
 * Each switch change is written to NotificationSettings at once, so the choice persists however
 * the dialog is closed; the dialog only stores the preference and does not start or stop the
 * foreground service.
 */
@Composable
private fun NotificationSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { NotificationSettings(context) }
    // A local copy seeded from storage and updated together with it, so the switch redraws without
    // reading preferences again.
    var enabled by remember { mutableStateOf(settings.backgroundEnabled) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("通知设置") },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("后台保持连接")
                    Text(
                        "离开应用后继续接收开关门与预警通知",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(checked = enabled, onCheckedChange = { enabled = it; settings.backgroundEnabled = it })
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("好") } },
    )
}

/**
 * Shows the app name from resources and the build's version name.
 */
@Composable
private fun AboutDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.app_name)) },
        text = { Text("版本 ${BuildConfig.VERSION_NAME}") },
        confirmButton = { TextButton(onDismiss) { Text("好") } },
    )
}
