package com.brabera.jwiot.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.brabera.jwiot.feature.discover.DiscoverScreen

/**
 * Holds the discover destination content as one shared instance, created once, not per call.
 */
internal object AppNavHostContent {
    // Content of the discover destination in the navigation graph.
    val discover: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DiscoverScreen()
    }
}
