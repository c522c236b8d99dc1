/*
 * Robolectric tests for the update and web-bundle parts of the app-center library, run against
 * StubBackend with the paused main looper advanced by hand. The update tests build an
 * AppCenterUpgrade with a 2 s start-up delay and cover auto-check timing, failure backoff stored
 * in UpgradePolicy, refusal of plain http, download cleanup and the one-time install result. The
 * bundle tests drive WebBundleInstaller with a fake WebRootSwitcher that only records the applied
 * path, covering install, apply, ready confirmation, boot-time rollback and refusal of bad
 * archives. Each test starts signed out with the stub offering an update.
 */
package com.brabera.appcenter.core

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brabera.jwiot.TestApp
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class AppCenterLibraryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val baseUrl = "https://api.update.example"

    @Before
    fun startStandIn() {
        TestApp.reset(signedIn = false)
        StubBackend.update.available = true
    }

    /** Runs the main looper (timers and callbacks) until [condition] holds. */
    private fun runUntil(step: Duration = Duration.ofMillis(100), condition: () -> Boolean) {
        // Polls under a 10 s wall-clock limit; each pass sleeps 20 ms so background threads can
        // progress, then advances the main looper by step so posted callbacks and delayed timers
        // fire.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(step)
        }
    }

    /**
     * The 2 s start-up delay is what the first test measures against.
     */
    private fun upgrade(url: String = baseUrl) = AppCenterUpgrade.builder(context).baseUrl(url).startupDelayMs(2_000).build()

    /**
     * Keeps every callback, so tests can assert counts as well as contents.
     */
    private class Listener : AppCenterUpgrade.AutoCheckListener {
        val updates = mutableListOf<UpgradeCheckResult>()
        val errors = mutableListOf<AppCenterException>()
        override fun onUpdate(result: UpgradeCheckResult) { updates += result }
        override fun onError(error: AppCenterException) { errors += error }
    }

    @Test
    fun autoCheckReachesOnUpdateAndKeepsItsPolicy() {
        val sdk = upgrade()
        val listener = Listener()
        sdk.startAutoCheck(listener)
        // Only 1.5 s of the 2 s delay has passed, so no check may have reached the backend yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(0, StubBackend.update.checkCount)
        runUntil { listener.updates.isNotEmpty() }
        // The stub offers version code 20 while the installed app reports 19, so exactly one
        // update is delivered.
        assertEquals(20, listener.updates.single().versionCode)
        // A success is persisted under the base URL and package name, with a last-success time and
        // a reset failure count.
        val policy = UpgradePolicy(context, baseUrl, context.packageName).read()
        assertTrue(policy.lastSuccessAt > 0)
        assertEquals(0, policy.failures)
        assertEquals("0.1.19", sdk.installedVersion.versionName)
        assertEquals(19L, sdk.installedVersion.versionCode)
        sdk.shutdown()
    }

    @Test
    fun failedChecksBackOffAndAReturnAfterAnHourChecksAgain() {
        StubBackend.update.checkFails = true
        val sdk = upgrade()
        val listener = Listener()
        sdk.startAutoCheck(listener)
        val activity = Robolectric.buildActivity(Activity::class.java).setup() // the start-up itself: no extra check
        runUntil { listener.errors.size == 1 }
        assertEquals(AppCenterError.SERVER, listener.errors[0].error)
        val policy = UpgradePolicy(context, baseUrl, context.packageName)
        val backedOff = policy.read()
        assertEquals(1, backedOff.failures)
        // One failure sets the next attempt about a minute ahead, 50 to 60 s after the time spent,
        // matching the 60_000 ms backoff.
        assertTrue(backedOff.nextAttemptAt - System.currentTimeMillis() in 50_000..60_000)
        // The backoff's minute passes: its persisted deadline, then the scheduled tick.
        policy.write(UpgradePolicy.State(0, 1, System.currentTimeMillis() - 1))
        // Steps of 10 s let the scheduled tick fire within a few passes; the second failure raises
        // the stored count to 2.
        runUntil(Duration.ofSeconds(10)) { listener.errors.size == 2 }
        assertEquals(2, policy.read().failures)

        StubBackend.update.checkFails = false
        val success = System.currentTimeMillis() - 2 * 3_600_000L // as a check 2 h ago left it, next one in 12 h
        // Stored as last success, failures and next attempt: the next check is 10 h away, yet the
        // stop and start below must still check because the last success is over an hour old.
        policy.write(UpgradePolicy.State(success, 0, success + 12 * 3_600_000L))
        activity.stop()
        activity.start()
        runUntil { listener.updates.size == 1 }

        // After stopAutoCheck even 13 h of looper time, past the 12 h interval, must not reach the
        // backend; the sleep gives any stray background call time to land.
        sdk.stopAutoCheck()
        val checks = StubBackend.update.checkCount
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13))
        Thread.sleep(300)
        assertEquals(checks, StubBackend.update.checkCount)
        sdk.shutdown()
    }

    @Test
    fun backoffGrowsThenStays() {
        // Backoff by failure count: 1 min for 0 and 1, 5 min for 2, 30 min for 3, then held at 1 h
        // from 4 on, as 7 shows.
        assertEquals(listOf(60_000L, 60_000L, 300_000L, 1_800_000L, 3_600_000L, 3_600_000L),
            listOf(0, 1, 2, 3, 4, 7).map { UpgradePolicy.backoffFor(it) })
    }

    @Test
    fun plainHttpIsRefusedUnlessAllowed() {
        var error: AppCenterException? = null
        // A plain http base URL must fail with INVALID_CONFIGURATION before any request reaches
        // the stub.
        upgrade("http://api.update.example").check(object : AppCenterUpgrade.Callback<UpgradeCheckResult> {
            override fun onSuccess(result: UpgradeCheckResult) {}
            override fun onError(e: AppCenterException) { error = e }
        })
        runUntil { error != null }
        assertEquals(AppCenterError.INVALID_CONFIGURATION, error!!.error)
        assertEquals(0, StubBackend.update.checkCount)
    }

    @Test
    fun brokenOffDownloadReportsTheBytesReceivedAndLeavesNothing() {
        // The stub names the update file ..; the second half of the test checks where a whole
        // download under that name ends up.
        StubBackend.update.fileName = ".."
        // A file beside the update folder that must survive both downloads.
        val kept = File(context.filesDir, "kept.txt").apply { writeText("x") }
        val sdk = upgrade()
        var result: UpgradeCheckResult? = null
        sdk.check(object : AppCenterUpgrade.Callback<UpgradeCheckResult> {
            override fun onSuccess(value: UpgradeCheckResult) { result = value }
            override fun onError(e: AppCenterException) {}
        })
        runUntil { result != null }
        // The check result is already in hand; from here the stub sends only half the bytes, so
        // the size check fails.
        StubBackend.update.truncateDownload = true
        var error: AppCenterException? = null
        sdk.download(result!!, { _, _ -> }, object : AppCenterUpgrade.Callback<File> {
            override fun onSuccess(value: File) {}
            override fun onError(e: AppCenterException) { error = e }
        })
        runUntil { error != null }
        val size = StubBackend.update.packageBytes.size
        assertEquals(AppCenterError.DOWNLOAD_FAILED, error!!.error)
        // The message reports expected and received sizes; the truncated body delivers half.
        assertEquals("下载大小不符：期望 $size，实际 ${size / 2}", error!!.message)
        // The partial file is removed, leaving the update folder empty.
        assertEquals(emptyList<String>(), File(context.filesDir, "appcenter-updates").list()!!.toList())

        // A whole download under the name ".." still lands in the update folder.
        StubBackend.update.truncateDownload = false
        error = null
        var file: File? = null
        sdk.download(result!!, { _, _ -> }, object : AppCenterUpgrade.Callback<File> {
            override fun onSuccess(value: File) { file = value }
            override fun onError(e: AppCenterException) { error = e }
        })
        runUntil { file != null || error != null }
        assertEquals(File(context.filesDir, "appcenter-updates/update.apk"), file)
        assertTrue(kept.exists())
    }

    @Test
    fun installResultIsConsumedOnceByVersionCode() {
        val sdk = upgrade()
        // Reads the install result through its callback, running the looper until it arrives.
        fun consume(): String {
            var state: String? = null
            sdk.consumeInstallResult(object : AppCenterUpgrade.Callback<AppCenterUpgrade.InstallResult> {
                override fun onSuccess(result: AppCenterUpgrade.InstallResult) { state = result.state }
                override fun onError(e: AppCenterException) {}
            })
            runUntil { state != null }
            return state!!
        }
        // none while no pending install has been recorded.
        assertEquals("none", consume())
        // Each pass records a pending install expecting a version code and reads it once: 19
        // matches the installed code, giving installed; 20 gives notInstalled; null gives unknown.
        // Each read consumes the record, as the final none shows.
        for ((expected, state) in listOf(19 to "installed", 20 to "notInstalled", null to "unknown")) {
            ApkInstaller.recordPendingInstall(context, expected, "/x.apk")
            assertEquals(state, consume())
        }
        assertEquals("none", consume())
        // DeviceId returns the same value on repeated calls.
        assertEquals(DeviceId.get(context), DeviceId.get(context))
    }

    // ---- web bundles

    private class Switcher : WebRootSwitcher {
        /**
         * applied stands for the web root in use, null meaning the built-in pages; resets counts
         * returns to built-in.
         */
        var applied: String? = null
        var resets = 0
        override fun applyBundle(newRootAbsolutePath: String) { applied = newRootAbsolutePath }
        override fun resetToBuiltin() { applied = null; resets++ }
        override fun getAppliedPath() = applied
        override fun clearAppliedPath() { applied = null }
    }

    private val log = object : AppLog {
        override fun info(message: String) {}
        override fun error(message: String, throwable: Throwable?) {}
    }

    /**
     * Writes each name and text pair as an entry of a temporary zip file.
     */
    private fun zip(vararg entries: Pair<String, String>) = File.createTempFile("bundle", ".zip").also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) }
        }
    }

    /**
     * Sorted so list comparisons do not depend on directory order.
     */
    private fun bundles(installer: WebBundleInstaller) = installer.bundlesDir().list()!!.sorted()

    @Test
    fun bundleIsInstalledAppliedConfirmedAndRolledBack() {
        val installer = WebBundleInstaller(context, log)
        val switcher = Switcher()
        // The first bundle has index.html at the archive root and is installed without a hash or
        // size.
        val old = installer.install(zip("index.html" to "v1"), null, 0, "1.0.0", 19)
        val file = zip("www/index.html" to "<h1>v2</h1>", "www/app.js" to "x")
        // This archive keeps its pages under www/ and passes its real SHA-256 and length, which
        // must match.
        val id = installer.install(file, FileUtils.sha256Of(file), file.length(), "2.0.0", 19)
        // applyPending reports true once for a pending bundle and false when nothing is pending.
        assertTrue(installer.applyPending(switcher))
        // Files under www/ end up at the root of the applied folder.
        assertEquals("<h1>v2</h1>", File(switcher.applied!!, "index.html").readText())
        assertFalse(installer.applyPending(switcher))
        installer.current(switcher).let { assertFalse(it.isBuiltin); assertEquals(id, it.bundleId); assertEquals("2.0.0", it.version) }
        // Until ready is confirmed both the old and new bundles stay on disk; notifyReady then
        // deletes all but the applied one.
        assertTrue(listOf(old, id).all { it in bundles(installer) })
        assertTrue(installer.notifyReady())
        assertEquals(listOf(id), bundles(installer))
        // A boot after confirmation keeps the bundle.
        installer.onBoot(switcher)
        assertEquals(listOf(id), bundles(installer))
        // The pages in use say ready before the next bundle is applied: it stays pending.
        val next = installer.install(zip("index.html" to "v3"), null, 0, "3.0.0", 19)
        assertFalse(installer.notifyReady())
        assertTrue(installer.applyPending(switcher))
        assertTrue(installer.notifyReady())
        // Confirming the applied v3 leaves only it on disk.
        assertEquals(listOf(next), bundles(installer))

        // Rollback returns to the built-in pages and deletes every bundle.
        installer.rollback(switcher)
        assertTrue(installer.current(switcher).isBuiltin)
        assertEquals(emptyList<String>(), bundles(installer))
    }

    @Test
    fun bootsWithoutReadyRollBackAndAShellChangeDiscardsThePending() {
        val installer = WebBundleInstaller(context, log)
        val switcher = Switcher()
        installer.install(zip("index.html" to "v2"), null, 0, "2.0.0", 19)
        installer.applyPending(switcher)
        // Three boots without notifyReady: the first two leave the bundle in place, the third
        // resets to built-in and removes it.
        installer.onBoot(switcher)
        installer.onBoot(switcher)
        assertEquals(0, switcher.resets)
        installer.onBoot(switcher)
        assertEquals(1, switcher.resets)
        assertEquals(emptyList<String>(), bundles(installer))

        // Installed for shell version 18 while the installed app is 19, so the next boot discards
        // this pending bundle.
        installer.install(zip("index.html" to "v3"), null, 0, "3.0.0", 18)
        // Pretends a bundle is applied so the boot has to clear it.
        switcher.applied = "/somewhere"
        installer.onBoot(switcher)
        assertNull(switcher.applied)
        assertEquals(emptyList<String>(), bundles(installer))
        assertFalse(installer.applyPending(switcher))
    }

    @Test
    fun badBundlesAreRefusedAndLeaveNothingBehind() {
        val installer = WebBundleInstaller(context, log)
        val good = zip("index.html" to "ok")
        // Each bad archive must throw IOException: a hash that does not match, a length one byte
        // too large, no index.html, and an entry whose name leads above the target folder.
        assertThrows(IOException::class.java) { installer.install(good, "00".repeat(32), 0, "x", 19) }
        assertThrows(IOException::class.java) { installer.install(good, null, good.length() + 1, "x", 19) }
        assertThrows(IOException::class.java) { installer.install(zip("page.html" to "no index"), null, 0, "x", 19) }
        assertThrows(IOException::class.java) { installer.install(zip("../escape.txt" to "evil", "index.html" to "ok"), null, 0, "x", 19) }
        // The escaping entry was not written one level above the bundles folder.
        assertFalse(File(installer.bundlesDir().parentFile, "escape.txt").exists())
        // Failed installs leave no bundle folders behind.
        assertEquals(emptyList<String>(), bundles(installer))
        assertNotNull(installer.current(Switcher()).isBuiltin)
    }
}
