/*
 * Plays titles in TVPlayerScreen hosted by a bare ComponentActivity, with no MainActivity
 * navigation. It checks playback, remote keys, saved progress, checkout, the sign-in prompt, the
 * premium device lock and the next-episode countdown through the view model's uiState and the text
 * on screen. Each test signs in as needed, calls play, then waits with eventually, because loading
 * and playback depend on the test backend and on real time. Paid status set on the shared backend
 * is undone in finally.
 */
package buzz.flicka.tv

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.ui.player.TVPlayerScreen
import buzz.flicka.tv.ui.player.TVPlayerViewModel
import buzz.flicka.tv.ui.theme.FlickaTVTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class PlayerTest : AppTest() {

    /**
     * Holds the scenario from the latest play call, so a test that plays twice can close only the
     * second player.
     */
    private lateinit var player: ActivityScenario<ComponentActivity>

    /** The player screen as PlayerComposable opens it, its view model owned by the screen's host. */
    private fun play(contentId: String, contentType: String, episodeId: String?): TVPlayerViewModel {
        // onActivity runs its block before launch returns, so model is set before it is returned;
        // ViewModelProvider ties the model to the activity, which clears it when the activity is
        // destroyed.
        lateinit var model: TVPlayerViewModel
        player = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            model = ViewModelProvider(it)[TVPlayerViewModel::class.java]
            it.setContent { FlickaTVTheme { TVPlayerScreen(contentId, contentType, episodeId, onBack = {}, model = model) } }
        }
        return model
    }

    /**
     * Sends the key to whichever node holds focus; fails if none does.
     */
    private fun press(key: Key) = rule.onNode(isFocused()).performKeyInput { pressKey(key) }

    @Test
    fun freeEpisodePlaysAndTheRemoteControlsIt() {
        signIn()
        val model = play("900", "series", "900_4511")
        // Waits until the stream reports its 20 s duration and is playing.
        eventually { model.uiState.value.durationMs == 20_000L && model.uiState.value.isPlaying }
        assertEquals("Shadow Clan - The Oath", model.uiState.value.title)
        rule.waitForText("Shadow Clan - The Oath")

        // Starting near 0, one RIGHT must carry the position to at least 10 s, and one LEFT must
        // bring it back under 10 s.
        press(Key.DirectionRight)
        assertTrue(model.uiState.value.positionMs >= 10_000L)
        press(Key.DirectionLeft)
        assertTrue(model.uiState.value.positionMs < 10_000L)
        // CENTER pauses here, so the model must report that it is not playing.
        press(Key.DirectionCenter)
        eventually { !model.uiState.value.isPlaying }
    }

    @Test
    fun controlsHideFiveSecondsAfterTheLastKeyWhilePlaying() {
        signIn()
        val model = play("900", "series", "900_4511")
        eventually { model.uiState.value.isPlaying }
        // UP shows the controls and starts their timer; waitForIdle lets the key's effects settle
        // before the clock moves.
        press(Key.DirectionUp)
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(4_000)
        assertTrue(model.uiState.value.controlsVisible)
        // The video plays on, moving the position, and the controls still hide 5 s after the key.
        val position = model.uiState.value.positionMs
        // advance moves the looper and Compose clocks by 600 ms in six 100 ms steps, with about
        // 120 ms of real sleep for the player.
        advance(600)
        assertTrue(model.uiState.value.positionMs > position)
        // Compose time since the key is 4,000 + 600 + 900 = 5,500 ms, which is past 5 s.
        rule.mainClock.advanceTimeBy(900)
        assertFalse(model.uiState.value.controlsVisible)
        press(Key.DirectionUp)
        assertTrue(model.uiState.value.controlsVisible)
    }

    @Test
    fun progressIsSavedToFirestoreAndResumedNextTime() {
        signIn()
        val first = play("900", "series", "900_4511")
        eventually { first.uiState.value.isPlaying }
        // The check below asks for at least 15 s, 1 s less than the jump.
        first.seekRelative(16)
        // Saved under the title's id; the player resumes from the episode's id, else the title's.
        eventually { (runBlocking { CatalogueRepository().getSavedPositionMs("900_4511", "900") } ?: 0L) >= 15_000L }

        // A second player for the same episode must start at the saved position rather than at 0.
        val second = play("900", "series", "900_4511")
        eventually { second.uiState.value.positionMs >= 15_000L }
    }

    @Test
    fun paidEpisodeOpensThePlayersCheckout() {
        signIn()
        val model = play("900", "series", "900_4512")
        // For episode 900_4512 the player shows checkout with its price instead of playing.
        rule.waitForText("Unlock for KES 10")
        assertTrue(model.uiState.value.showCheckout)
        rule.waitForText("Waiting for payment…")
    }

    @Test
    fun signedOutViewerIsAskedToSignIn() {
        // There is no signIn here, because the @Before hook leaves the viewer signed out.
        play("900", "series", "900_4511")
        rule.waitForText("Please sign in to watch this title.")
    }

    @Test
    fun premiumStreamClaimsTheDeviceLockUntilThePlayerCloses() {
        signIn("brian@example.com", "popcorn-99")
        backend.paidUsers += "user-brian"
        // Another device's claim for Brian, made straight through the API.
        val other = mapOf("uid" to "user-brian", "deviceId" to "living-room", "deviceName" to "Living Room TV")
        try {
            // The other device gets the lock first, so the player must refuse and name that
            // device.
            assertTrue(runBlocking { NetworkClient.apiService.claimPlaybackLock(other) }.body()!!.ok)
            play("5101", "movie", null)
            rule.waitForText("already streaming on Living Room TV")

            // After the release, the player claims the lock itself, so the other device's next
            // claim is refused.
            runBlocking { NetworkClient.apiService.releasePlaybackLock("user-brian", "living-room") }
            val model = play("5101", "movie", null)
            eventually { model.uiState.value.isPlaying }
            assertFalse(runBlocking { NetworkClient.apiService.claimPlaybackLock(other) }.body()!!.ok)
            // Closing the player releases the lock, so the other device may stream.
            player.close()
            // Polled with eventually, so the release may complete after close returns.
            eventually { runBlocking { NetworkClient.apiService.claimPlaybackLock(other) }.body()!!.ok }
        } finally {
            backend.paidUsers -= "user-brian"
        }
    }

    @Test
    fun finishedEpisodeCountsDownToTheNext() {
        signIn()
        // Amina is made paid for this run and restored in finally, because the shared backend
        // keeps that status for later tests.
        backend.paidUsers += "user-amina"
        try {
            val model = play("900", "series", "900_4511")
            eventually { model.uiState.value.isPlaying }
            // A 30 s jump from near the start passes the 20 s episode's end, which must bring up
            // the countdown and then switch the title to the next episode.
            model.seekRelative(30)
            rule.waitForText("Up next: Night Raid")
            eventually { model.uiState.value.title == "Shadow Clan - Night Raid" }
        } finally {
            backend.paidUsers -= "user-amina"
        }
    }
}
