/*
 * Robolectric tests for signing in and out, driven through the login screen and through
 * AuthRepository directly against StubBackend. Each test starts from TestApp.launch or
 * TestApp.reset in a chosen signed-in state. It then flips StubBackend switches (network, token
 * endpoint, token expiry, refresh revocation) to reach each path. Most checks pair what the screen
 * shows with the persisted sign-in flag, so a test fails when the UI and storage disagree.
 */
package com.brabera.jwiot

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.auth.UserProfile
import com.brabera.jwiot.core.net.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * An empty rule launches nothing itself; the activity comes from TestApp.launch, and the rule
     * only queries and drives its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the flag through a newly built repository rather than AppContainer.auth, so the check
     * does not go through the instance the running app holds.
     */
    private fun storedSignIn() = AuthRepository(ApplicationProvider.getApplicationContext()).loggedIn.value

    private fun signIn(user: String, password: String) {
        // Empty arguments are skipped rather than typed, so a test can submit with a blank field;
        // performTextInput appends, so earlier text stays in the field.
        if (user.isNotEmpty()) compose.onNodeWithText("用户名").performTextInput(user)
        if (password.isNotEmpty()) compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }

    @Test
    fun signInThroughLoginScreenShowsDevicesAndIsKept() {
        TestApp.launch(signedIn = false).use { scenario ->
            signIn(StubBackend.USER_NAME, StubBackend.PASSWORD)
            compose.waitForText("设备列表")
            assertTrue(storedSignIn())
            assertEquals(UserProfile("zhangsan", "张三"), AppContainer.auth.profile())
            // Recreating the activity and still reaching the device list shows the sign-in is kept
            // across recreation.
            scenario.recreate()
            compose.waitForText("设备列表")
        }
    }

    @Test
    fun signOutFromListProfileAndUnauthorizedError() {
        TestApp.launch(signedIn = true).use {
            compose.tap("退出", shows = "登录")
            assertFalse(storedSignIn())

            // Signing in through the repository, not the screen, is enough for the UI to leave the
            // login screen, as the following tap shows.
            runBlocking { AppContainer.auth.login(StubBackend.USER_NAME, StubBackend.PASSWORD) }
            compose.tap("我的", shows = "退出登录")
            // The sign-out row is scrolled into view before the click, since a click on an
            // unplaced node would fail.
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            compose.waitForText("登录")
            assertFalse(storedSignIn())

            runBlocking { AppContainer.auth.login(StubBackend.USER_NAME, StubBackend.PASSWORD) }
            // After expiry the app's next request is refused, and the test expects the expiry
            // message with a re-login button that ends in a stored sign-out.
            StubBackend.expireAccessTokens()
            compose.waitForText("登录已过期，请重新登录")
            compose.onNodeWithText("重新登录").performClick()
            compose.waitForText("登录")
            assertFalse(storedSignIn())
        }
    }

    @Test
    fun loginErrorsShowTheirMessagesAndStaySignedOut() {
        TestApp.launch(signedIn = false).use {
            signIn(StubBackend.USER_NAME, "")
            compose.waitForText("请输入用户名和密码")
            // The user field still holds the name typed above, so this submits that name with a
            // wrong password and reaches the wrong-credentials message rather than the empty-field
            // one.
            signIn("", "wrong-password")
            compose.waitForText("用户名或密码错误")
            StubBackend.networkDown = true
            // The same field contents are resubmitted with the network down, so only the network
            // message can differ.
            compose.onNodeWithText("登录").performClick()
            compose.waitForText("网络异常，请检查网络后重试")
            assertFalse(storedSignIn())
        }
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndRefusedRefreshSignsOut() {
        TestApp.reset(signedIn = false)
        StubBackend.accessTokenLifetimeSeconds = 10 // inside the app's expiry margin: every use refreshes first
        val auth = AppContainer.auth
        runBlocking { auth.login(StubBackend.USER_NAME, StubBackend.PASSWORD) }
        val first = auth.accessToken()
        // With a 10-second lifetime each call refreshes first, so two calls in a row yield
        // different tokens.
        assertNotEquals(first, auth.accessToken())
        assertEquals(6, runBlocking { ApiClient.devices.listDevices(type = "lock") }.items.size)

        StubBackend.tokenEndpointDown = true
        val last = auth.accessToken()
        // With the token endpoint unreachable no refresh happens and the last token is returned
        // again, while the user stays signed in.
        assertEquals(last, auth.accessToken())
        assertTrue(auth.loggedIn.value)
        StubBackend.tokenEndpointDown = false

        StubBackend.revokeRefreshTokens()
        // A refused refresh, unlike an unreachable endpoint, yields no token and clears both the
        // in-memory and the stored sign-in.
        assertNull(auth.accessToken())
        assertFalse(auth.loggedIn.value)
        assertFalse(storedSignIn())
    }
}
