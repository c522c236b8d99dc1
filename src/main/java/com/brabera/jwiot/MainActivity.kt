/*
 * Hosts the Compose UI and switches live updates between the in-app hub and a foreground service.
 * It initialises AppContainer, prepares notification channels, then shows either the navigation
 * host or the login screen according to the auth login flow.
 */
package com.brabera.jwiot

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.notify.EventNotifier
import com.brabera.jwiot.core.notify.NotificationSettings
import com.brabera.jwiot.core.notify.RealtimeForeground
import com.brabera.jwiot.feature.AppNavHost
import com.brabera.jwiot.feature.login.LoginScreen
import com.brabera.jwiot.feature.upgrade.UpdateHost
import com.brabera.jwiot.ui.theme.JwIoTTheme

class MainActivity : ComponentActivity() {

    private lateinit var auth: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to run before AppContainer.auth is read on the next line.
        AppContainer.init(applicationContext)
        auth = AppContainer.auth
        EventNotifier.ensureChannels(this)
        enableEdgeToEdge()
        setContent {
            JwIoTTheme {
                RequestNotificationPermission()
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // This is collected as state, so each change in the login flow recomposes and
                    // swaps the two screens.
                    val loggedIn by auth.loggedIn.collectAsStateWithLifecycle()
                    if (loggedIn) {
                        AppNavHost(onLogout = { auth.logout() })
                    } else {
                        LoginScreen(auth = auth)
                    }
                }
                // It is composed after the Surface and outside the login check, so it appears
                // whether or not the user is logged in.
                UpdateHost()
            }
        }
    }

    // 进前台：停止常驻服务并启动 hub。
    override fun onStart() {
        super.onStart()
        RealtimeForeground.stop(this)
        AppContainer.hub.start()
    }

    // 进后台：若开启了后台保活，拉起常驻服务；随后停止 hub。
    override fun onStop() {
        super.onStop()
        // The setting is read anew at every stop, and the service is started before the hub is
        // stopped.
        if (NotificationSettings(this).backgroundEnabled) RealtimeForeground.start(this)
        AppContainer.hub.stop()
    }
}
