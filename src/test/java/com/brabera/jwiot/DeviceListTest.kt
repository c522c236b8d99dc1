/*
 * Compose UI tests for the device list: each lock card with its state texts, the unlocked-doors
 * banner, and the realtime connection banner. Cards are found by scrolling the list to the device
 * name and then waiting for one node that carries the name and all expected texts. Hub pushes,
 * offline changes and hub outages are triggered through StubBackend, and the cards and banner are
 * expected to follow.
 */
package com.brabera.jwiot

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.brabera.jwiot.core.notify.DeviceNameCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a matcher for one node whose texts include the exact name and each further text as a
     * substring, so all of them must sit in the same merged card.
     */
    private fun card(name: String, vararg texts: String) =
        texts.fold(hasText(name)) { m, t -> m and hasText(t, substring = true) }

    private fun waitForCard(name: String, vararg texts: String) {
        // Scrolls first because a lazy list composes only the visible items, and an uncomposed
        // card could never match.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        // Waits up to 10 seconds, since state texts can arrive after the card itself.
        compose.waitUntil(10_000) { compose.onAllNodes(card(name, *texts)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun listShowsEachLockWithItsStateAndTheBanners() {
        TestApp.launch(signedIn = true).use {
            compose.waitForText("前门门禁")
            // The banner counts doors not locked, and separately those held unlocked.
            compose.onNodeWithText("有 2 扇门未上锁，其中 1 扇为保持开锁（不会自动上锁）").assertExists()
            waitForCard("前门门禁", "已上锁", "在线 · -58 dBm", "一楼大厅")
            waitForCard("后门门禁", "门已开锁", "秒后自动上锁")
            waitForCard("仓库门", "未设防")
            waitForCard("财务室", "门未关")
            waitForCard("会议室", "离线", "最后在线 2 小时前，无法操作")
            waitForCard("机房", "等待上报")
            val context = ApplicationProvider.getApplicationContext<JwIoTApp>()
            // Loading the list fills the name cache for the listed locks; the sensor id has no
            // entry.
            assertEquals("前门门禁", DeviceNameCache.get(context, StubBackend.DEVICE_SAFE))
            assertNull(DeviceNameCache.get(context, StubBackend.DEVICE_SENSOR))
            // The disconnected banner must clear once the hub connects.
            compose.waitUntil(10_000) { compose.hasNoText("实时连接已断开，正在重连…（状态可能滞后）") }

            // After the backend drops every device, a manual refresh shows the empty state.
            StubBackend.removeAllDevices()
            compose.onNodeWithText("刷新").performClick()
            compose.waitForText("暂无可用设备")
        }
    }

    @Test
    fun tappingTheBadgeUnlocksALockedDoor() {
        TestApp.launch(signedIn = true).use {
            compose.waitForText("前门门禁")
            // The unlock badge is looked up inside the named card, so another card's badge is not
            // clicked.
            compose.onNode(hasText("开门") and hasAnyAncestor(hasText("前门门禁"))).performClick()
            waitForCard("前门门禁", "门已开锁", "秒后自动上锁")
            // Once unlocked, the same card offers the lock action instead.
            compose.onNode(hasText("上锁") and hasAnyAncestor(hasText("前门门禁"))).assertExists()
        }
    }

    @Test
    fun hubPushesChangeCardsAndTheBannerFollowsTheConnection() {
        TestApp.launch(signedIn = true).use {
            compose.waitForText("前门门禁")
            // The events below are reported only after one hub client is connected.
            compose.waitUntil(10_000) { StubBackend.hubClientCount == 1 }
            StubBackend.reportEvent(StubBackend.DEVICE_SAFE, "door", detail = "open")
            waitForCard("前门门禁", "门未关")
            StubBackend.setDeviceOnline(StubBackend.DEVICE_SAFE, false)
            waitForCard("前门门禁", "离线")

            StubBackend.setHubAvailable(false)
            compose.waitForText("实时连接已断开，正在重连…（状态可能滞后）")
            StubBackend.setHubAvailable(true)
            // Reconnection is given 20 seconds, longer than other waits, to allow for a retry
            // delay after the hub comes back.
            compose.waitUntil(20_000) { compose.hasNoText("实时连接已断开，正在重连…（状态可能滞后）") }
        }
    }
}
