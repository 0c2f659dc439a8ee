/*
 * Covers the sign-in screen and its view model: pairing confirmed through the test backend, code
 * refresh and guest browsing, a local fallback code when the backend is down, how the network
 * client reports a busy or failing server, and email sign-in. Screen tests read the pairing code
 * from the text that follows its label. View-model tests build TVSignInViewModel directly and poll
 * its state. Backend failures are staged inside TestBackend.offline, where a plain HttpServer can
 * take the freed port.
 */
package buzz.flicka.tv

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.ui.auth.SignInState
import buzz.flicka.tv.ui.auth.TVSignInViewModel
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class SignInTest : AppTest() {
    /**
     * Relies on the code being the very next text after the "PAIRING CODE" label in tree order.
     */
    private fun shownCode(): String {
        rule.waitForText("PAIRING CODE")
        val texts = rule.screenTexts()
        return texts[texts.indexOf("PAIRING CODE") + 1]
    }

    @Test
    fun pairingConfirmedOnThePhoneSignsInAndGoesHome() {
        launch()
        // confirmPairing does the phone's part, and true means the backend accepted the shown code
        // for Amina.
        assertTrue(backend.confirmPairing(shownCode(), "amina@example.com"))
        rule.waitForText("⌂  Home")
        val auth = TVAuthRepository()
        // Pairing leaves the active user id, the display name and the Firebase user all set to
        // Amina.
        assertEquals("user-amina", auth.getActiveUserId())
        assertEquals("Amina W.", auth.getPairedDisplayName())
        assertEquals("user-amina", auth.currentUser?.uid)
    }

    @Test
    fun refreshCodeGivesANewCodeAndGuestBrowsingGoesHome() {
        launch()
        val first = shownCode()
        rule.onNodeWithText("Refresh Code").performClick()
        // The label is checked first, so shownCode's own wait isn't spent while the screen
        // refreshes; the new code must differ from the first.
        eventually { rule.hasText("PAIRING CODE") && shownCode() != first }
        rule.onNodeWithText("Browse as Guest").performClick()
        rule.waitForText("⌂  Home")
        assertNull(TVAuthRepository().getActiveUserId())
    }

    @Test
    fun unreachableBackendShowsALocalFallbackCode() {
        TestBackend.offline {
            val model = TVSignInViewModel()
            // Allows 20 s, longer than the default 15 s, for the fallback to appear.
            eventually(20_000) { model.state.value is SignInState.ShowQR }
            val session = (model.state.value as SignInState.ShowQR).session
            // Fallback codes are FLK followed by three digits, for example FLK042.
            assertTrue(session.code.matches(Regex("FLK\\d{3}")))
            assertTrue(session.pairingId.startsWith("tv_fallback_"))
        }
    }

    @Test
    fun aBusyOrFailingBackendGivesItsLastAnswerOrItsError() {
        TestBackend.offline {
            val failures = AtomicInteger()
            // With the backend stopped, this server takes its port, so the app's client, already
            // pointed there, reaches it instead.
            val busy = HttpServer.create(InetSocketAddress("127.0.0.1", backend.port), 0)
            // Every poll gets 429 with Retry-After 0, so any wait between tries is zero and the
            // client must hand back that 429.
            busy.createContext("/api/tv/pair/poll") { it.responseHeaders.add("Retry-After", "0"); it.sendResponseHeaders(429, -1); it.close() }
            // Two server errors, then the connection drops on the last attempt.
            busy.createContext("/api/tv/user/profile") { if (failures.incrementAndGet() <= 2) it.sendResponseHeaders(500, -1); it.close() }
            busy.start()
            try {
                assertEquals(429, runBlocking { NetworkClient.apiService.pollTVPairing("p") }.code())
                assertThrows(IOException::class.java) { runBlocking { NetworkClient.apiService.getTVUserProfile("u") } }
            } finally {
                // Stopped before offline restarts the backend on the same port.
                busy.stop(0)
            }
        }
    }

    @Test
    fun emailSignInSucceedsWithTheRightPasswordAndFailsWithAWrongOne() {
        val wrong = TVSignInViewModel()
        // A wrong password must end in Error and leave no active user.
        wrong.signInWithEmail("brian@example.com", "not-his-password")
        eventually { wrong.state.value is SignInState.Error }
        assertNull(TVAuthRepository().getActiveUserId())

        val right = TVSignInViewModel()
        right.signInWithEmail("brian@example.com", "popcorn-99")
        eventually { right.state.value == SignInState.SignedIn }
        assertEquals("user-brian", TVAuthRepository().getActiveUserId())
        // Success also leaves a Firebase user signed in.
        assertNotEquals(null, TVAuthRepository().currentUser)
    }
}
