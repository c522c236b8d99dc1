/*
 * Pairs a navigation route with the label and icon that a tab shows.
 */
package com.brabera.jwiot.feature

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
