/*
 * Exercises the detail screen's unlock and play flows through the UI, reached via search, and
 * tests the checkout logic of TVDetailViewModel directly. Checkout polling is observed by
 * advancing simulated time with advance. Payment is granted by adding the user id to
 * backend.paidUsers, which is removed again in finally.
 */
package buzz.flicka.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.ui.detail.TVDetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class DetailTest : AppTest() {
    /**
     * Goes Home, opens search from the rail, types the query and clicks the first node with the
     * title; the Back text then marks the detail page as shown.
     */
    private fun openBySearch(query: String, title: String) {
        rule.waitForText("⌂  Home")
        openFromRail("⌕", "Type to search the catalogue")
        rule.onNode(hasSetTextAction()).performTextInput(query)
        rule.waitForText(title)
        rule.onAllNodesWithText(title).onFirst().performClick()
        rule.waitForText("Back")
    }

    @Test
    fun unpaidMovieAsksToUnlockAndItsCheckoutStaysPendingUntilTheRemoteClosesIt() {
        signIn()
        launch()
        openBySearch("storm", "Storm Runner")
        rule.waitForText("Unlock for KES 10 (Phone QR)")
        // Lets focus settle, so that the unlock button holds it before CENTER is pressed on the
        // focused node.
        advance(300)
        rule.onNode(isFocused()).assertTextEquals("Unlock for KES 10 (Phone QR)").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForText("Listening for M-Pesa confirmation...")
        // After advance(7_000) with no payment, the checkout keeps listening and no watch button
        // appears.
        advance(7_000)
        assertTrue(rule.hasText("Listening for M-Pesa confirmation..."))
        assertFalse(rule.hasText("Watch Movie"))
        // Close / Cancel has the remote's focus, so CENTER closes the checkout and the page stays.
        rule.onNode(isFocused()).assertTextEquals("Close / Cancel").performKeyInput { pressKey(Key.DirectionCenter) }
        eventually { !rule.hasText("Scan to Pay") }
        assertTrue(rule.hasText("Unlock for KES 10 (Phone QR)"))
    }

    @Test
    fun checkoutClosedWhileItsRequestIsPendingStaysClosedAndOneMadeOfflineIsStillDetected() {
        signIn()
        val model = TVDetailViewModel()
        val movie = runBlocking { CatalogueRepository().getMovies() }.first { it.id == "5101" }
        // Dismissing right after starting must win: once the pending request finishes,
        // checkoutSession is still null.
        model.initiateCheckout(movie)
        model.dismissCheckout()
        advance(2_000)
        assertNull(model.uiState.value.checkoutSession)

        // The backend can't be reached, so the QR is the local one; the payment is still found.
        TestBackend.offline {
            model.initiateCheckout(movie)
            eventually { model.uiState.value.checkoutSession != null }
        }
        // Polling continues after the offline block, so marking the user paid is enough for
        // checkoutComplete.
        backend.paidUsers += "user-amina"
        try {
            eventually { model.uiState.value.checkoutComplete }
        } finally {
            backend.paidUsers -= "user-amina"
        }
    }

    @Test
    fun signedOutViewerIsAskedToUnlock() {
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        openBySearch("jungle", "Jungle Heat")
        // A guest sees the same unlock offer, priced at 15 KES for this title.
        rule.waitForText("Unlock for KES 15 (Phone QR)")
    }

    @Test
    fun seriesListsEpisodesAndAPremiumViewerPlaysOne() {
        signIn()
        backend.paidUsers += "user-amina"
        try {
            launch()
            openBySearch("shadow", "Shadow Clan")
            rule.waitForText("Episodes (3)")
            assertTrue(rule.hasText("Night Raid") && rule.hasText("Blood Debt"))
            rule.waitForText("Play The Oath")
            rule.onNodeWithText("Play The Oath").performClick()
            // The player title joins the series name and the episode name.
            rule.waitForText("Shadow Clan - The Oath")
        } finally {
            backend.paidUsers -= "user-amina"
        }
    }

    @Test
    fun unpaidSeriesOffersTheEpisodeAndTheSeriesPass() {
        signIn()
        launch()
        openBySearch("shadow", "Shadow Clan")
        // The series pass button states the episode count and the price; clicking it starts the
        // same listening checkout.
        rule.waitForText("Unlock Full Series (3 Eps) · KES 30")
        rule.onNodeWithText("Unlock Full Series (3 Eps) · KES 30").performClick()
        rule.waitForText("Listening for M-Pesa confirmation...")
    }
}
