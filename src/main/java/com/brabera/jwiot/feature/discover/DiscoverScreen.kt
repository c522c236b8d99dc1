/*
 * Renders a screen with no state or inputs: a top bar titled "发现" above one fixed text label.
 */
package com.brabera.jwiot.feature.discover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 发现页面占位组件
 */
@Composable
fun DiscoverScreen() {
    Scaffold(
        topBar = {
            CommonTopAppBar(title = "发现")
        }
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // The enclosing Box applies Scaffold's innerPadding, so this label is not drawn under
            // the top bar.
            Text(text = "发现页面")
        }
    }
}
