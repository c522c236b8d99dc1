/*
 * Tests for the rules behind the device screens, mostly without the UI. They cover the priority
 * that picks a lock's title and severity, and the texts command outcomes and HTTP errors map to.
 * They also check polling when no realtime result arrives, refusal of offline devices, start/stop
 * counting on the hub connection, and snapshot age comparison. Each test calls TestApp.reset or
 * TestApp.launch so AppContainer and StubBackend start in a known state.
 */
package com.brabera.jwiot

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.api.DeviceDto
import com.brabera.jwiot.core.api.DeviceStateDto
import com.brabera.jwiot.core.device.CommandUiState
import com.brabera.jwiot.core.device.DeviceCommandRunner
import com.brabera.jwiot.core.device.ResultLevel
import com.brabera.jwiot.core.net.ApiClient
import com.brabera.jwiot.core.realtime.CommandResultDto
import com.brabera.jwiot.feature.devices.DeviceListViewModel
import com.brabera.jwiot.feature.devices.Severity
import com.brabera.jwiot.feature.devices.isOlderSnapshot
import com.brabera.jwiot.feature.devices.visualOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a lock with id "d" whose state is only the given property pairs.
     */
    private fun lock(online: Boolean = true, vararg props: Pair<String, String>) =
        DeviceDto(id = "d", online = online, state = DeviceStateDto(properties = mapOf(*props)))

    @Test
    fun visualOfPutsOfflineFirstThenDangerThenLockState() {
        // Each case shows which rule wins. Offline beats an unlocked door. Unlocked with the door
        // open shows the unarmed title. Locked but ajar shows door-not-closed. Unlocked with time
        // remaining shows unlocked. Plain locked shows locked. An unknown lock value shows
        // waiting-for-report.
        val cases = listOf(
            lock(false, "lock" to "unlocked", "remain" to "0") to "离线",
            lock(true, "lock" to "unlocked", "remain" to "0", "door" to "open") to "未设防",
            lock(true, "lock" to "locked", "door" to "ajar") to "门未关",
            lock(true, "lock" to "unlocked", "remain" to "3000", "door" to "closed") to "门已开锁",
            lock(true, "lock" to "locked") to "已上锁",
            lock(true, "lock" to "jammed") to "等待上报",
        )
        TestApp.launch(signedIn = false).use { scenario ->
            val titles = mutableListOf<String>()
            // The plain locked case has no door property, and its severity is expected to be
            // Warning.
            var unknownDoor: Severity? = null
            scenario.onActivity {
                it.setContent {
                    // Cleared on each run of the content, so a recomposition does not append the
                    // titles twice.
                    titles.clear()
                    cases.forEach { (d, _) -> titles += visualOf(d).title }
                    unknownDoor = visualOf(cases[4].first).severity
                }
            }
            // The results are filled in while the content composes, so they are read only after
            // the compose rule reports idle.
            compose.waitForIdle()
            assertEquals(cases.map { it.second }, titles)
            assertEquals(Severity.Warning, unknownDoor)
        }
    }

    @Test
    fun commandOutcomesAndHttpErrorsMapToTheirTexts() {
        TestApp.reset(signedIn = true)
        // The hub is started so command results can arrive over realtime; it is stopped in finally
        // so no hub client carries over into later tests.
        AppContainer.hub.start()
        try {
            val runner = AppContainer.commandRunner
            fun run(id: String, unlocking: Boolean = true) = runBlocking { runner.execute(id, unlocking) }
            // A late result of an earlier command is not taken for the next one.
            runner.onCommandResult(CommandResultDto().apply { commandId = "earlier"; deviceId = StubBackend.DEVICE_SAFE; status = "Failed" })
            // A Failed result for the same device but another command id was delivered just
            // before, and this run still succeeds, so results are matched by command id.
            assertEquals(CommandUiState.Done("已执行", ResultLevel.Success), run(StubBackend.DEVICE_SAFE))
            StubBackend.commandFailure = "电机卡住"
            // A failure reason from the backend is appended to the failure text.
            assertEquals(CommandUiState.Done("执行失败：电机卡住", ResultLevel.Error), run(StubBackend.DEVICE_SAFE, false))
            assertEquals(CommandUiState.Done("设备离线或会话未知，未下发", ResultLevel.Error), run(StubBackend.DEVICE_OFFLINE))
            // An unknown device gets the HTTP status in the text, here 404.
            assertEquals(CommandUiState.Done("下发失败（HTTP 404）", ResultLevel.Error), run("no-such-device"))
            StubBackend.expireAccessTokens()
            assertEquals(CommandUiState.Done("登录已过期，请重新登录", ResultLevel.Error), run(StubBackend.DEVICE_SAFE))
            StubBackend.networkDown = true
            assertEquals(CommandUiState.Done("网络异常，未下发", ResultLevel.Error), run(StubBackend.DEVICE_SAFE))
        } finally {
            AppContainer.hub.stop()
        }
    }

    @Test
    fun withoutRealtimeResultTheCommandIsSettledByPolling() {
        TestApp.reset(signedIn = true)
        // A runner on a hub that never connects gets no CommandResult and polls api/app/command/{id}.
        val runner = DeviceCommandRunner(ApiClient.devices, AppContainer.hub)
        // The runner still ends in success: with no realtime result it settles the command by
        // polling.
        assertEquals(CommandUiState.Done("已执行", ResultLevel.Success), runBlocking { runner.execute(StubBackend.DEVICE_SAFE, true) })
    }

    @Test
    fun offlineDeviceIsRefusedWithoutARequest() {
        TestApp.reset(signedIn = true)
        val vm = DeviceListViewModel(ApiClient.devices, AppContainer.hub, AppContainer.commandRunner)
        val offline = runBlocking { ApiClient.devices.getDevice(StubBackend.DEVICE_OFFLINE) }!!
        vm.toggle(offline)
        // The view model works on the main looper, so it is drained before reading the per-device
        // command state.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CommandUiState.Done("设备离线，未下发", ResultLevel.Error), vm.commands.value[offline.id])
    }

    @Test
    fun hubConnectionLastsUntilEveryStartIsStopped() {
        TestApp.reset(signedIn = true)
        val hub = AppContainer.hub
        hub.start()
        hub.start()
        waitFor { hub.connected.value && StubBackend.hubClientCount == 1 }
        hub.stop()
        // Gives a wrongly early disconnect time to show before the check that one start is still
        // outstanding.
        Thread.sleep(500)
        assertTrue(hub.connected.value)
        hub.stop()
        // The local flag drops at once on the last stop, while the backend sees the client leave
        // only later, hence the wait.
        assertFalse(hub.connected.value)
        waitFor { StubBackend.hubClientCount == 0 }
    }

    @Test
    fun olderSnapshotComparesInstantsAndIsFalseWhenInDoubt() {
        // 10:00+08:00 is 02:00Z, which is earlier than 02:30Z.
        assertTrue(isOlderSnapshot("2026-01-01T10:00:00+08:00", "2026-01-01T02:30:00Z"))
        // 10:30+08:00 is 02:30Z, earlier than 03:00Z, so the first argument is not older.
        assertFalse(isOlderSnapshot("2026-01-01T03:00:00Z", "2026-01-01T10:30:00+08:00"))
        // Strings with no offset or no time are still compared: 01:59:59 and a bare date both
        // count as older here.
        assertTrue(isOlderSnapshot("2026-01-01T01:59:59", "2026-01-01T02:00:00Z"))
        assertTrue(isOlderSnapshot("2025-12-31", "2026-01-01T00:00:01Z"))
        // A null or unparsable first argument gives false, never older.
        assertFalse(isOlderSnapshot(null, "2026-01-01T00:00:00Z"))
        assertFalse(isOlderSnapshot("yesterday", "2026-01-01T00:00:00Z"))
    }
}
