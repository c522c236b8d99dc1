/*
 * Shows a Material 3 top app bar holding only a title; the opt-in covers TopAppBar's experimental
 * API.
 */
package com.brabera.jwiot.feature.discover

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** 只有标题的顶部栏。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonTopAppBar(title: String) {
    TopAppBar(title = { Text(title) })
}
