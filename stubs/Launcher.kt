/*
 * Stand-in for the phone (the host) behind the start command: runs the app's MainActivity under Robolectric, with the
 * JwIoTApp from the manifest, against the stand-in servers in this folder. It builds the activity, runs the main looper
 * a few seconds, prints the text on the screen and saves a screenshot PNG. Not a test: surefire doesn't pick it up.
 * -Djwiot.login=user:password types those into the login screen and taps 登录, as a user would.
 * -Djwiot.taps=label,label,… then waits for each label in turn and taps it when it is a control; the step "restart"
 * closes the app and starts it again. -Djwiot.allowInstalls=true: the phone lets the app install packages.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.brabera.jwiot.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

fun main() {
    val result = JUnitCore.runClasses(LaunchApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        StubBackend.start()
        if (System.getProperty("jwiot.allowInstalls") == "true") {
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        }
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        runMainLooper(seconds = 3.0)
        System.getProperty("jwiot.login")?.takeIf { it.isNotEmpty() }?.split(':', limit = 2)?.let { (user, password) ->
            val fields = nodes().filter { it.config.contains(SemanticsActions.SetText) }
            fields.zip(listOf(user, password)).forEach { (field, text) ->
                field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
            }
            tapWhenShown("登录")
            runMainLooper(seconds = 6.0)
        }
        System.getProperty("jwiot.taps")?.split(',')?.filter { it.isNotBlank() }?.forEach { step ->
            if (step == "restart") {
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            } else {
                tapWhenShown(step)
            }
        }
        println("=== screen text ===")
        nodes().map(::ownText).filter { it.isNotBlank() }.forEach(::println)
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("jwiot.screenshot", "target/screen.png"))
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        controller.pause().stop().destroy()
    }

    private fun runMainLooper(seconds: Double) = repeat((seconds * 10).toInt()) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Runs the main looper until [label] shows (10 s at most), taps it when it is a control, then runs 1 s more. */
    private fun tapWhenShown(label: String) {
        var waits = 0
        while (waits++ < 100 && nodes().none { ownText(it).contains(label) }) runMainLooper(seconds = 0.1)
        nodes().firstOrNull { n -> n.config.contains(SemanticsActions.OnClick) && textOf(n).contains(label) }
            ?.let { it.config[SemanticsActions.OnClick].action?.invoke() }
        runMainLooper(seconds = 1.0)
    }

    /** Every semantics node of every window (dialogs included), in tree order. */
    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews
        .flatMap(::composeRoots)
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun ownText(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
            ?: node.config.getOrNull(SemanticsProperties.Text).orEmpty()).joinToString(" ")

    private fun textOf(node: SemanticsNode): String = flatten(node).joinToString(" ", transform = ::ownText)
}
