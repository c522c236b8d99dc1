/*
 * Wraps content in MaterialTheme with a fixed light colour scheme that sets only primary and
 * secondary; no dark or dynamic scheme is offered.
 */
package com.brabera.jwiot.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    secondary = Color(0xFF00838F),
)

@Composable
fun JwIoTTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
