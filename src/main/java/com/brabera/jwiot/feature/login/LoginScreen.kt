/*
 * Collects a user name and password and signs in through AuthRepository.login in a coroutine tied
 * to this composition. The screen never navigates itself: it shows a spinner while waiting and an
 * error line on failure, and leaving the screen is up to whoever observes loggedIn. Field values,
 * the submitting flag and the message are held with remember, so they are lost when the activity
 * is recreated.
 */
package com.brabera.jwiot.feature.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.brabera.jwiot.core.auth.AuthException
import com.brabera.jwiot.core.auth.AuthRepository
import java.io.IOException
import kotlinx.coroutines.launch

/** 登录页：用户名 + 密码，成功后 [AuthRepository.loggedIn] 变为 true。 */
@Composable
fun LoginScreen(auth: AuthRepository) {
    var userName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("聚能联", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = userName,
            onValueChange = { userName = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line and its spacer appear only while there is a message.
        message?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                if (userName.isBlank() || password.isBlank()) {
                    // Blank input is rejected locally without sending a request.
                    message = "请输入用户名和密码"
                    return@Button
                }
                submitting = true
                message = null
                scope.launch {
                    // Every handled outcome sets message: null on success, the AuthException text,
                    // a fixed network text for IOException, or any other exception's message with
                    // a generic fallback.
                    message = try {
                        // Only the user name is trimmed; the password is sent exactly as typed.
                        auth.login(userName.trim(), password)
                        null
                    } catch (e: AuthException) {
                        e.message
                    } catch (_: IOException) {
                        "网络异常，请检查网络后重试"
                    } catch (e: Exception) {
                        e.message ?: "登录失败"
                    }
                    // Runs after each handled outcome, re-enabling the button so the user can
                    // retry.
                    submitting = false
                }
            },
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While submitting, the spinner replaces the label and the button is disabled, so a
            // second tap cannot start a parallel login.
            if (submitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("登录")
        }
    }
}
