/*
 * Lays out the signed-in UI as a Scaffold whose bottom bar switches between three tab routes, with
 * a NavHost holding those tabs plus a device detail route. The current route, observed from the
 * back stack as state, decides both whether the bar is shown and which item is selected. Switching
 * tabs pops back to the start destination, saving and restoring each tab's state.
 */
package com.brabera.jwiot.feature

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brabera.jwiot.feature.devices.DeviceListScreen
import com.brabera.jwiot.feature.devices.detail.DeviceDetailScreen
import com.brabera.jwiot.feature.profile.ProfileScreen

/**
 * Tab routes must match the NavHost routes below; the bottom bar is shown only on these.
 */
private val tabs = listOf(
    TabItem("devices", "设备", Icons.Filled.Lock),
    TabItem("discover", "发现", Icons.Filled.Explore),
    TabItem("profile", "我的", Icons.Filled.Person),
)

/** 登录后的主界面：底部三个标签页，设备卡片进入详情页。 */
@Composable
fun AppNavHost(onLogout: () -> Unit) {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    Scaffold(
        bottomBar = {
            if (tabs.any { it.route == route }) {
                NavigationBar {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route,
                            onClick = {
                                nav.navigate(tab.route) {
                                    // Popping to the start destination with saveState, then
                                    // restoring on return, keeps one entry per tab and brings back
                                    // each tab's saved state; launchSingleTop avoids a duplicate
                                    // when the current tab is tapped again.
                                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = "devices", modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
            // The id goes into the path, e.g. device/42, which the detail route reads back as its
            // id argument; a missing id becomes an empty string. Being no tab route, it also hides
            // the bottom bar.
            composable("devices") { DeviceListScreen(onOpenDevice = { nav.navigate("device/$it") }) }
            composable("discover", content = AppNavHostContent.discover)
            composable("profile") { ProfileScreen(onLogout = onLogout) }
            composable("device/{id}") { e ->
                DeviceDetailScreen(e.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() })
            }
        }
    }
}
