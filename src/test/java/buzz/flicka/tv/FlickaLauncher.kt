package buzz.flicka.tv

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its users do, with Robolectric as the host: the backend stand-in on
 * 127.0.0.1, FlickaTVApplication and MainActivity, then the steps in -Dsteps (comma-separated:
 * UP, DOWN, LEFT, RIGHT, CENTER, BACK, text:WORDS, wait:MS), printing the screen's text after each
 * and saving a screenshot to target/flicka-tv-screen.png. Not a test: run it with the README's
 * start command.
 */
@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlickaLauncher : AppTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val keys = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        println("Backend stand-in: ${TestBackend.backend.baseUrl}")
        println("Phone's part: curl -X POST '${TestBackend.backend.baseUrl}api/tv/pair/confirm?code=CODE&email=amina@example.com'")
        pause(3_000)
        printScreen("start")
        val steps = System.getProperty("steps").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            when {
                step.startsWith("wait:") -> pause(step.removePrefix("wait:").toLong())
                step.startsWith("text:") -> InstrumentationRegistry.getInstrumentation().sendStringSync(step.removePrefix("text:"))
                else -> InstrumentationRegistry.getInstrumentation().sendKeyDownUpSync(keys.getValue(step.uppercase()))
            }
            pause(500)
            printScreen(step)
        }
        screenshot(File("target/flicka-tv-screen.png"))
    }

    /** Lets real time pass for the network and the main looper's clock alike. */
    private fun pause(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        rule.waitForIdle()
    }

    private fun printScreen(step: String) {
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        println("── after $step ──")
        println(texts.joinToString(" | ").replace("\n", " "))
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        ).filter { it.isNotBlank() } + node.children.flatMap(::texts)

    private fun screenshot(file: File) {
        rule.runOnUiThread {
            val window = rule.activity.window
            val view = window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: ${file.absolutePath}")
                }
            }, Handler(Looper.getMainLooper()))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
