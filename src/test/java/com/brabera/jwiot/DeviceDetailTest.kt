/*
 * Compose UI tests for the device detail screen, reached by tapping a card on the device list.
 * Rows are counted by exact text. The tests page the event history, push a live hub event, expand
 * the parameter section, send an unlock and navigate back. The second test covers an offline
 * device, a refresh that fails with the network down, and a device removed from the backend after
 * the list was loaded.
 */
package com.brabera.jwiot

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubBackend

/** A tall screen, so the whole history is laid out at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class DeviceDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Counts every composed node whose text equals the argument; on the tall configuration all
     * history rows are composed, so the count covers the whole list.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun open(name: String) {
        compose.waitForText(name)
        // The name can appear on more than one node, so the match is narrowed to the clickable
        // card.
        compose.onNode(hasText(name) and hasClickAction()).performClick()
        compose.waitForText("最近事件")
    }

    @Test
    fun openDeviceShowsStatusHistoryPagesLiveEventsAndGoesBack() {
        TestApp.launch(signedIn = true).use {
            open("前门门禁")
            compose.onNodeWithText("一楼大厅").assertExists()
            compose.onNodeWithText("在线 · -58 dBm").assertExists()
            compose.onNodeWithText("已上锁").assertExists()
            // First page: 20 rows, 3 of them "remote" receipts that stay hidden; 4 of the UNLOCK commands.
            compose.waitUntil(10_000) { count("远程开门") == 4 }
            // First page: 3 card rows; after the second page, 4 card rows and 5 unlock rows, with
            // no load-more button left because that page was the last.
            assertEquals(3, count("刷卡"))
            compose.onNodeWithText("加载更多").performClick()
            compose.waitUntil(10_000) { count("远程开门") == 5 }
            assertEquals(4, count("刷卡"))
            assertEquals(0, count("加载更多"))

            // The event is reported only once one hub client is connected, so it has a subscriber
            // to reach.
            compose.waitUntil(10_000) { StubBackend.hubClientCount == 1 }
            StubBackend.reportEvent(StubBackend.DEVICE_SAFE, "tamper")
            compose.waitForText("防拆报警")
            // Exactly one row for the pushed event: it is added once, not duplicated.
            assertEquals(1, count("防拆报警"))

            compose.onNodeWithText("设备信息与参数").performClick()
            // The parameter section shows values formatted by the app, such as seconds and days
            // plus hours.
            compose.onNodeWithText("5 秒").assertExists()
            compose.onNodeWithText("1 天 2 小时").assertExists()
            compose.onNodeWithText("JWL-001").assertExists()

            // Matching on the clickable node keeps the command button apart from other nodes with
            // the same text.
            compose.onNode(hasText("开门") and hasClickAction()).performClick()
            compose.waitForText("门已开锁")

            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("设备列表")
        }
    }

    @Test
    fun missingDeviceFailedReloadAndOfflineDevice() {
        TestApp.launch(signedIn = true).use {
            open("会议室")
            // An offline device's action button is shown but disabled.
            compose.onNode(hasText("离线") and hasClickAction()).assertIsNotEnabled()
            StubBackend.networkDown = true
            compose.onNodeWithContentDescription("刷新").performClick()
            compose.waitForText("网络异常，请检查网络后重试")
            // A refresh that fails keeps the previously loaded location on screen under the error.
            compose.onNodeWithText("二楼 201").assertExists()
            StubBackend.networkDown = false
            compose.onNodeWithContentDescription("返回").performClick()

            // The list still shows its loaded cards, so opening one now hits the backend's
            // not-found answer and offers a retry.
            StubBackend.removeAllDevices()
            compose.waitForText("设备列表")
            compose.onNode(hasText("前门门禁") and hasClickAction()).performClick()
            compose.waitForText("设备不存在或无权查看")
            compose.onNodeWithText("重试").assertExists()
        }
    }
}
