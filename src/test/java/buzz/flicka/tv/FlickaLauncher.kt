package buzz.flicka.tv

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.PixelCopy
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import android.view.View
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import java.io.File
import org.junit.BeforeClass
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
    companion object {
        /** The backend stand-in offers version 1.3.4, so the start shows the update check's dialog. */
        @BeforeClass
        @JvmStatic
        fun offerUpdate() {
            TestBackend.backend.latestVersionCode = BuildConfig.VERSION_CODE + 1
        }
    }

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
                else -> onView(isRoot()).perform(DpadPress(keys.getValue(step.uppercase())))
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
        println(rule.screenTexts().joinToString(" | ").replace("\n", " "))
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

    /** A remote's key press on the focused window; as on a TV, a press first gives the window's content focus. */
    private class DpadPress(private val keyCode: Int) : ViewAction {
        override fun getConstraints() = isRoot()
        override fun getDescription() = "press key $keyCode"
        override fun perform(uiController: UiController, view: View) {
            // Key input leaves touch mode, as the window's ViewRootImpl does on a device.
            val root = View::class.java.getMethod("getViewRootImpl").invoke(view)
            root.javaClass.getDeclaredMethod("ensureTouchMode", Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(root, false)
            if (view.findFocus() == null) view.restoreDefaultFocus()
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
            uiController.loopMainThreadUntilIdle()
        }
    }
}
