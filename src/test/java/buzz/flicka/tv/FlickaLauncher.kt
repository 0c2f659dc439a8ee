package buzz.flicka.tv

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import android.view.inspector.WindowInspector
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent

/**
 * Starts the app the way its users do, with Robolectric as the host: the backend stand-in on
 * 127.0.0.1, FlickaTVApplication and MainActivity, then the steps in -Dsteps (comma-separated:
 * UP, DOWN, LEFT, RIGHT, CENTER, BACK, text:WORDS, wait:MS), printing the screen's text after each
 * with the focused item in [[ ]], and saving a screenshot to target/flicka-tv-screen.png. The
 * screen is a 1080p TV's (1280x720 dp at hdpi). Not a test: run it with the README's start command.
 */
@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-television-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlickaLauncher : AppTest() {
    private val keys = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        println("Backend stand-in: ${TestBackend.backend.baseUrl}")
        println("Phone's part: curl -X POST '${TestBackend.backend.baseUrl}api/tv/pair/confirm?code=CODE&email=amina@example.com'")
        val scenario = launch()
        pause(3_000)
        printScreen("start")
        val steps = System.getProperty("steps").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            when {
                step.startsWith("wait:") -> pause(step.removePrefix("wait:").toLong())
                step.startsWith("text:") -> rule.onNode(isFocused()).performTextInput(step.removePrefix("text:"))
                else -> press(keys.getValue(step.uppercase()))
            }
            pause(500)
            printScreen(step)
        }
        scenario.onActivity { screenshot(it, File("target/flicka-tv-screen.png")) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets real time pass, for the network and the phone's part, and the app's clocks with it. */
    private fun pause(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
        }
    }

    private fun printScreen(step: String) {
        println("── after $step ──")
        println(rule.screenTexts(markFocus = true).joinToString(" | ").replace("\n", " "))
    }


    private fun screenshot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, { result ->
            if (result == PixelCopy.SUCCESS) {
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }, Handler(Looper.getMainLooper()))
    }

    /** The TV's remote: a real (not virtual) input device with the D-pad source. */
    private val remote = InputDevice.Builder().setId(1).setName("TV remote").setSources(InputDevice.SOURCE_DPAD).build()

    /**
     * A remote's key press on the window that has focus (the top one: a dialog while one is shown);
     * as on a TV, a press first leaves touch mode and gives the window's content focus.
     */
    private fun press(keyCode: Int) {
        val view = WindowInspector.getGlobalWindowViews()
            .last { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
        val root = View::class.java.getMethod("getViewRootImpl").invoke(view)
        root.javaClass.getDeclaredMethod("ensureTouchMode", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(root, false)
        if (view.findFocus() == null) view.restoreDefaultFocus()
        val time = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(time, time, action, keyCode, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
            Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
            view.dispatchKeyEvent(event)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
