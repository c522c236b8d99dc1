package com.brabera.jwiot

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brabera.jwiot.core.AppContainer
import kotlinx.coroutines.runBlocking
import stubs.StubBackend

/** Starts each test as the app starts on a phone, against the stand-in backend back at its seed. */
object TestApp {
    fun reset(signedIn: Boolean) {
        StubBackend.start()
        StubBackend.reset()
        StubBackend.update.available = false
        // Robolectric makes a new Application for each test while AppContainer keeps the first one's; start it anew.
        AppContainer::class.java.getDeclaredField("auth").apply { isAccessible = true }.set(AppContainer, null)
        AppContainer.init(ApplicationProvider.getApplicationContext())
        // FileProvider caches its roots statically, and each test has its own files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        if (signedIn) runBlocking { AppContainer.auth.login(StubBackend.USER_NAME, StubBackend.PASSWORD) }
    }

    fun launch(signedIn: Boolean): ActivityScenario<MainActivity> {
        reset(signedIn)
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/** Waits (real and main-looper time) until a node with [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) = try {
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("no \"$text\" on screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
}

/** Waits for [label], taps it, and waits until [shows] is on screen. */
fun ComposeTestRule.tap(label: String, shows: String) {
    waitForText(label)
    onNodeWithText(label).performClick()
    waitForText(shows)
}

fun SemanticsNodeInteractionsProvider.hasNoText(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()

/** Waits in real time, for work that isn't on the main looper. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
