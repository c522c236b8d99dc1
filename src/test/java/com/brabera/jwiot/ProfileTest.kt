/*
 * Tests for the profile and discover tabs and the view models and service behind them. The UI
 * tests open tabs and dialogs and check what they show. They also check the password change round
 * trip, which a fresh AuthRepository confirms afterwards, and the background notification switch,
 * which starts and stops RealtimeForegroundService as the activity leaves and returns to the
 * foreground. The foreground service test starts the service directly, reports a hub event and
 * reads the posted notification. ProfileViewModel is also tested against FakeAccount, whose canned
 * profile or HTTP error response drives the validation order, error text fallbacks and the display
 * name merge.
 */
package com.brabera.jwiot

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.api.AccountApi
import com.brabera.jwiot.core.api.ChangePasswordDto
import com.brabera.jwiot.core.api.MyProfileDto
import com.brabera.jwiot.core.auth.AuthException
import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.auth.UserProfile
import com.brabera.jwiot.core.net.ApiClient
import com.brabera.jwiot.core.notify.DeviceNameCache
import com.brabera.jwiot.core.notify.NotificationSettings
import com.brabera.jwiot.core.notify.RealtimeForegroundService
import com.brabera.jwiot.feature.profile.ChangePasswordState
import com.brabera.jwiot.feature.profile.ProfileViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Read on each access so every test gets the application object of its own run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<JwIoTApp>()

    @Test
    fun discoverTabShowsItsPage() {
        TestApp.launch(signedIn = true).use {
            compose.tap("发现", shows = "发现页面")
        }
    }

    @Test
    fun profileShowsTheUserAndChangesThePassword() {
        TestApp.launch(signedIn = true).use {
            // The profile tab shows the user name and the display name.
            compose.tap("我的", shows = "zhangsan")
            compose.onNodeWithText("张三").assertExists()
            compose.onNodeWithText("修改密码").performClick()
            compose.onNodeWithText("当前密码").performTextInput("wrong1")
            compose.onNodeWithText("新密码").performTextInput("654321")
            compose.onNodeWithText("确认新密码").performTextInput("654321")
            compose.onNodeWithText("确定").performClick()
            compose.waitForText("当前密码不正确")

            compose.onNodeWithText("取消").performClick()
            compose.onNodeWithText("修改密码").performClick()
            // Typing appends, so this second attempt only enters the right passwords if cancelling
            // cleared the dialog's fields.
            compose.onNodeWithText("当前密码").performTextInput(StubBackend.PASSWORD)
            compose.onNodeWithText("新密码").performTextInput("654321")
            compose.onNodeWithText("确认新密码").performTextInput("654321")
            compose.onNodeWithText("确定").performClick()
            compose.waitForText("密码已修改，下次登录请使用新密码。")
        }
        // Checked after the activity closes: the backend now accepts only the new password, and
        // the old one throws AuthException.
        val fresh = AuthRepository(app)
        runBlocking { fresh.login(StubBackend.USER_NAME, "654321") }
        assertThrows(AuthException::class.java) { runBlocking { fresh.login(StubBackend.USER_NAME, StubBackend.PASSWORD) } }
    }

    @Test
    fun notificationSettingPersistsAndStartsTheServiceWhenLeaving() {
        TestApp.launch(signedIn = true).use { scenario ->
            compose.tap("我的", shows = "通知设置")
            compose.onNodeWithText("通知设置").performClick()
            compose.onNode(isToggleable()).performClick()
            // Waits until the switch has been persisted before closing the dialog.
            compose.waitUntil { NotificationSettings(app).backgroundEnabled }
            compose.onNodeWithText("好").performClick()
            // Moving to CREATED puts the activity in the background, which starts the service;
            // returning to RESUMED stops it.
            scenario.moveToState(Lifecycle.State.CREATED)
            assertEquals(RealtimeForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(RealtimeForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

            NotificationSettings(app).backgroundEnabled = false
            scenario.moveToState(Lifecycle.State.CREATED)
            // With the setting off, leaving the foreground starts nothing.
            assertNull(shadowOf(app).nextStartedService)
        }
    }

    @Test
    fun foregroundServiceKeepsTheHubAndNotifiesEachDeviceEvent() {
        TestApp.reset(signedIn = true)
        // Notification permission is granted so the service can post event notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Caches the lock names so the notification title can show the device name instead of its
        // id.
        DeviceNameCache.put(app, runBlocking { ApiClient.devices.listDevices(type = "lock") }.items)
        val service = Robolectric.buildService(RealtimeForegroundService::class.java).create()
        // On create the service goes to the foreground on its own channel, apart from the event
        // channel.
        assertEquals("jwiot_service", shadowOf(service.get()).lastForegroundNotification.channelId)
        waitFor { StubBackend.hubClientCount == 1 }
        StubBackend.reportEvent(StubBackend.DEVICE_SAFE, "deny", "denied")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.any { it.channelId == "jwiot_events" } }
        // Exactly one event notification; its title is the cached name and its text describes the
        // denied card event.
        val posted = nm.allNotifications.single { it.channelId == "jwiot_events" }
        assertEquals("前门门禁", posted.extras.getString("android.title"))
        assertEquals("未授权卡 · 拒绝", posted.extras.getString("android.text"))
        service.destroy()
        // Destroying the service closes its hub connection on the backend.
        waitFor { StubBackend.hubClientCount == 0 }
    }

    @Test
    fun aboutAndVersionRowsShowNameAndVersion() {
        TestApp.launch(signedIn = true).use {
            compose.tap("我的", shows = "关于")
            // Both rows open the same dialog with the version and the app name.
            for (row in listOf("关于", "版本号")) {
                compose.onNodeWithText(row).performClick()
                compose.waitForText("版本 0.1.19")
                compose.onNodeWithText("聚能联").assertExists()
                compose.onNodeWithText("好").performClick()
            }
        }
    }

    private class FakeAccount(val profile: MyProfileDto, val failure: Response<*>?) : AccountApi {
        /**
         * Throws HttpException built from the given error response, or returns normally when there
         * is none.
         */
        override suspend fun changePassword(body: ChangePasswordDto) { failure?.let { throw HttpException(it) } }
        override suspend fun myProfile() = profile
    }

    private fun viewModel(profile: MyProfileDto = MyProfileDto(), failure: Response<*>? = null): ProfileViewModel {
        val vm = ProfileViewModel(FakeAccount(profile, failure), AppContainer.auth)
        // Drains the main looper so work started when the view model is built, such as loading the
        // profile, is done before the test reads it.
        shadowOf(Looper.getMainLooper()).idle()
        return vm
    }

    private fun ProfileViewModel.change(current: String, new: String, confirm: String): ChangePasswordState {
        changePassword(current, new, confirm)
        shadowOf(Looper.getMainLooper()).idle()
        return state.value
    }

    @Test
    fun passwordChecksRunInOrderAndErrorsFallBackToStatusTexts() {
        TestApp.reset(signedIn = true)
        val vm = viewModel()
        // Checks run in a fixed order: a blank current password fails first, then a confirmation
        // mismatch, then a new password equal to the current one, then length. "abc" has 3
        // characters, below the minimum of 6.
        assertEquals(ChangePasswordState.Error("请填写完整的密码"), vm.change(" ", "abc", "abc"))
        assertEquals(ChangePasswordState.Error("两次输入的新密码不一致"), vm.change("old123", "abc", "abd"))
        assertEquals(ChangePasswordState.Error("新密码不能与当前密码相同"), vm.change("old123", "old123", "old123"))
        assertEquals(ChangePasswordState.Error("新密码至少 6 位"), vm.change("old123", "abc", "abc"))
        assertEquals(ChangePasswordState.Success, vm.change("old123", "new456", "new456"))

        // Each failure uses a new view model whose fake account rejects with the given status and
        // body.
        fun failure(code: Int, body: String) = viewModel(failure = Response.error<Unit>(code, body.toResponseBody()))
            .change("old123", "new456", "new456")
        // A 400 body with error.message shows that message; without it, a fixed text follows. A
        // 404 gets its own text even with a body that is not JSON, and other codes show the
        // status, here 500.
        assertEquals(ChangePasswordState.Error("密码策略不符"), failure(400, """{"error":{"message":"密码策略不符","details":"x"}}"""))
        assertEquals(ChangePasswordState.Error("当前密码不正确，或新密码不符合密码策略"), failure(400, "{}"))
        assertEquals(ChangePasswordState.Error("后端未开放修改密码接口"), failure(404, "not json"))
        assertEquals(ChangePasswordState.Error("修改失败（HTTP 500）"), failure(500, ""))
    }

    @Test
    fun myProfileMergesSurnameAndNameOverTheSignInProfile() {
        TestApp.reset(signedIn = true)
        // The second and third fields are trimmed and joined third first: "四 " and " 李" give 李四.
        assertEquals(UserProfile("zhangsan", "李四"), viewModel(MyProfileDto("zhangsan", "四 ", " 李")).profile.value)
        // A blank user name still yields zhangsan from the sign-in profile, and a null second
        // field leaves the third alone.
        assertEquals(UserProfile("zhangsan", "李"), viewModel(MyProfileDto(" ", null, "李")).profile.value)
        // When both name parts are blank the sign-in display name 张三 is kept.
        assertEquals(UserProfile("zhangsan", "张三"), viewModel(MyProfileDto(null, " ", "")).profile.value)
    }
}
