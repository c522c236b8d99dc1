/*
 * Robolectric tests of what the app shows right after launch. Each test starts through
 * TestApp.launch, which resets StubBackend and AppContainer, signs in or not, and launches
 * MainActivity. Signed out, the login form, both notification channels and the notification
 * permission request appear. Signed in, the tab host appears and the update check comes only after
 * a delay.
 */
package com.brabera.jwiot

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.brabera.jwiot.core.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signedOutStartShowsLoginWithChannelsAndPermissionAsked() {
        TestApp.launch(signedIn = false).use { scenario ->
            compose.onNodeWithText("登录").assertExists()
            compose.onNodeWithText("用户名").assertExists()
            val nm = ApplicationProvider.getApplicationContext<JwIoTApp>().getSystemService(NotificationManager::class.java)!!
            assertNotNull(nm.getNotificationChannel("jwiot_service"))
            assertNotNull(nm.getNotificationChannel("jwiot_events"))
            scenario.onActivity {
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            }
            // Captured before recreate() and compared by identity after it, so recreating the
            // activity must keep the auth object that AppContainer built.
            val container = AppContainer.auth
            scenario.recreate()
            assertSame(container, AppContainer.auth)
        }
    }

    @Test
    fun signedInStartShowsTabHostAndChecksForUpdateAfterDelay() {
        TestApp.launch(signedIn = true).use {
            StubBackend.update.available = true
            compose.waitForText("设备列表")
            compose.onNodeWithText("我的").assertExists()
            // Zero while the tab host is already shown proves the check is deferred; waitForText
            // then allows 10 s for it to run.
            assertEquals(0, StubBackend.update.checkCount)
            compose.waitForText("发现新版本")
            assertEquals(1, StubBackend.update.checkCount)
        }
    }
}
