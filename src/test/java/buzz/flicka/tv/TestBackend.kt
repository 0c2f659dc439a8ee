package buzz.flicka.tv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import backend.BackendStandIn
import buzz.flicka.tv.core.auth.TVAuthRepository
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in once for the test JVM and points the app's settings at it before
 * the app's classes read them.
 */
object TestBackend {
    var backend: BackendStandIn = BackendStandIn.start().also { it.applySettings() }
        private set

    /** Runs [block] while the backend can't be reached, then brings it back on the same port. */
    fun offline(block: () -> Unit) {
        val port = backend.port
        backend.stop()
        try {
            block()
        } finally {
            backend = BackendStandIn.start(port)
        }
    }
}

abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Started before the app's classes read their settings.
            TestBackend.backend
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    val backend get() = TestBackend.backend

    /**
     * Each test starts signed out (the Auth stand-in lives as long as the sandbox) on a TV that is
     * online: its network has internet and is validated, as a connected device's is.
     */
    @Before
    fun signedOutAndOnline() {
        FirebaseAuth.getInstance().signOut()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Signs in through the app's own repository, as the email sign-in does. */
    fun signIn(email: String = "amina@example.com", password: String = "flicka-1234") {
        runBlocking { TVAuthRepository().signInWithEmail(email, password).getOrThrow() }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Lets real time pass for the network while the main looper's and Compose's clocks run ahead. */
    fun advance(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
        }
    }

    /** Waits until [condition] holds, running the main looper; fails after [timeoutMs] of real time. */
    fun eventually(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            advance(100)
        }
    }

    fun ComposeTestRule.hasText(text: String): Boolean =
        onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Opens a rail destination as CENTER on its chip does. */
    fun openFromRail(railIcon: String, expected: String) {
        rule.onNodeWithText(railIcon).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText(expected)
    }

    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) = eventually(timeoutMs) { hasText(text) }

    /** The text of every node on screen, dialogs included, in tree order; [markFocus] puts the focused item's in [[ ]]. */
    fun ComposeTestRule.screenTexts(markFocus: Boolean = false): List<String> =
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it, markFocus) }

    private fun texts(node: SemanticsNode, markFocus: Boolean): List<String> {
        val texts = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        ).filter { it.isNotBlank() } + node.children.flatMap { texts(it, markFocus) }
        val focused = markFocus && node.config.getOrNull(SemanticsProperties.Focused) == true
        return if (focused) listOf(texts.joinToString(" ", "[[", "]]")) else texts
    }
}
