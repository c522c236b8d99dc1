/*
 * Robolectric tests of the in-app update flow against StubBackend.update. They cover download,
 * SHA-256 check, hand-off to the system installer, the detour through the unknown-sources settings
 * screen, retry after a cut download, refusal of a wrong checksum, mandatory releases and the
 * manual check. Effects outside the app are read from Robolectric's queue of started activities
 * and from the file saved under filesDir. Some tests launch twice to see what the app keeps for
 * its next start.
 */
package com.brabera.jwiot

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<JwIoTApp>()

    private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    /**
     * The release is switched on only after launch: TestApp.reset clears it, and the app checks
     * after a delay, so that check still sees it.
     */
    private fun launchWithRelease() = TestApp.launch(signedIn = false).also {
        StubBackend.update.available = true
        compose.waitForText("发现新版本")
    }

    /**
     * nextStartedActivity removes each intent it returns and gives null when none are left, which
     * ends the sequence, so each call sees only activities started since the previous call.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun assertInstallerStarted() {
        compose.waitForText("请完成安装", timeoutMillis = 20_000)
        val intent = startedActivities().single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.brabera.jwiot.appcenter.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/appcenter_updates/jwiot-0.1.20.apk", intent.data!!.path)
        val bytes = File(app.filesDir, "appcenter-updates/jwiot-0.1.20.apk").readBytes()
        // Hex of the digest, two lower-case digits per byte (%02x treats a byte as 0..255, so -1
        // gives ff), compared with StubBackend.update.sha256.
        assertEquals(StubBackend.update.sha256, MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }

    @Test
    fun updateIsDownloadedVerifiedHandedToTheInstallerAndAnUntakenInstallShowsNextStart() {
        allowInstalls(true)
        launchWithRelease().use {
            compose.onNodeWithText("v0.1.20").assertExists()
            compose.onNodeWithText("立即更新").performClick()
            assertInstallerStarted()
        }
        TestApp.launch(signedIn = false).use {
            compose.waitForText("更新未完成")
            compose.waitUntil { StubBackend.update.checkCount == 1 } // the start's own check found nothing
            StubBackend.update.available = true
            // The tap runs a new check, which now finds the release just switched on.
            compose.tap("重新安装", shows = "发现新版本")
        }
    }

    @Test
    fun withoutInstallPermissionSettingsOpenAndReturningGrantedRetries() {
        allowInstalls(false)
        launchWithRelease().use { scenario ->
            compose.onNodeWithText("立即更新").performClick()
            compose.waitForText("需要允许本应用安装未知应用，才能继续更新", timeoutMillis = 20_000)
            compose.onNodeWithText("去授权").performClick()
            // This drains the queue, so assertInstallerStarted below sees only intents from after
            // the grant.
            val settings = startedActivities().single { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            assertEquals("package:com.brabera.jwiot", settings.dataString)
            allowInstalls(true)
            // Going from RESUMED to STARTED pauses the activity and going back to RESUMED resumes
            // it, as on return from settings; the install must then go on without another tap.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertInstallerStarted()
        }
    }

    @Test
    fun brokenDownloadRetriesAndChecksumMismatchIsRefused() {
        allowInstalls(true)
        launchWithRelease().use {
            // Set after the dialog appears and before the tap, so only this first download is cut.
            StubBackend.update.truncateDownload = true
            compose.onNodeWithText("立即更新").performClick()
            compose.waitForText("下载中断，请重试", timeoutMillis = 20_000)
            StubBackend.update.truncateDownload = false
            compose.onNodeWithText("重试").performClick()
            assertInstallerStarted()
        }
        TestApp.launch(signedIn = false).use {
            StubBackend.update.apply { available = true; mandatory = true; wrongSha256 = true }
            compose.waitForText("必须更新")
            // A mandatory release offers no way to put the update off.
            compose.onNodeWithText("以后再说").assertDoesNotExist()
            compose.onNodeWithText("立即更新").performClick()
            compose.waitForText("安装包校验失败，请重试", timeoutMillis = 20_000)
            // The first launch's viewer intent was already drained by assertInstallerStarted, so
            // any intent here would come from the refused download.
            assertTrue(startedActivities().none { it.action == Intent.ACTION_VIEW })
        }
    }

    @Test
    fun manualCheckReportsUpToDateAndServerErrorsWithRetry() {
        TestApp.launch(signedIn = true).use {
            compose.tap("我的", shows = "检查更新")
            compose.onNodeWithText("检查更新").performClick()
            compose.waitForText("已是最新版本")
            compose.onNodeWithText("好").performClick()

            StubBackend.update.checkFails = true
            compose.onNodeWithText("检查更新").performClick()
            compose.waitForText("更新服务暂时不可用")
            StubBackend.update.apply { checkFails = false; available = true }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("发现新版本")
            compose.onNodeWithText("以后再说").performClick()
            compose.waitUntil { compose.hasNoText("发现新版本") }
        }
    }
}
