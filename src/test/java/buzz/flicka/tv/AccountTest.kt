/*
 * Drives the launched app through the rail's account screens (saved list, purchases, plans and
 * profile) and reads a user profile directly from TVAuthRepository. Paid state is switched on
 * through backend.paidUsers and removed in finally. Firestore documents written inside a test feed
 * the Firestore fallback paths.
 */
package buzz.flicka.tv

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.data.model.SubscriptionTier
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class AccountTest : AppTest() {
    /**
     * Waits for the Home rail label first, so the rail is ready before openFromRail picks an icon.
     */
    private fun openFromHome(railIcon: String, expected: String) {
        rule.waitForText("⌂  Home")
        openFromRail(railIcon, expected)
    }

    @Test
    fun myListShowsTheSavedTitlesFromFirestore() {
        signIn()
        launch()
        openFromHome("♥", "My Saved List")
        // eventually retries until both saved titles have loaded; the absence check then runs once
        // on the settled list.
        eventually { rule.hasText("Jungle Heat") && rule.hasText("Shadow Clan") }
        assertFalse(rule.hasText("Storm Runner"))
    }

    @Test
    fun purchasesAreEmptyWhenUnpaid() {
        signIn("brian@example.com", "popcorn-99")
        launch()
        openFromHome("✓", "My Purchases & Unlocked Titles")
        rule.waitForText("No purchased titles found yet", 30_000)
    }

    @Test
    fun purchasesListTheCatalogueForAPremiumUser() {
        signIn("brian@example.com", "popcorn-99")
        // Marking this user paid lists catalogue titles as purchased, as the two titles checked
        // below show.
        backend.paidUsers += "user-brian"
        try {
            launch()
            openFromHome("✓", "My Purchases & Unlocked Titles")
            eventually { rule.hasText("Storm Runner") && rule.hasText("Jungle Heat") }
        } finally {
            backend.paidUsers -= "user-brian"
        }
    }

    @Test
    fun plansOfferCheckoutWhosePaymentStaysPending() {
        signIn()
        launch()
        openFromHome("★", "6-Hour Pass")
        rule.onAllNodesWithText("GET QR & BUY").onFirst().performClick()
        rule.waitForText("Checkout QR Code")
        // After advance(7_000) the checkout is still open and no payment is reported, since this
        // user is unpaid.
        advance(7_000)
        assertTrue(rule.hasText("CANCEL TRANSACTION"))
        assertFalse(rule.hasText("Payment Received!"))
    }

    @Test
    fun accountShowsTheProfileAndSignOutReturnsToSignIn() {
        signIn()
        launch()
        openFromHome("☺", "Amina W.")
        assertTrue(rule.hasText("amina@example.com") && rule.hasText("Plan: Free Account"))
        rule.onNodeWithText("Sign Out").performClick()
        rule.waitForText("Sign in using your phone")
        // Fresh TVAuthRepository instances see no user, so sign-out cleared shared auth state
        // rather than the state of one instance.
        assertNull(TVAuthRepository().getActiveUserId())
        assertNull(TVAuthRepository().currentUser)
    }

    @Test
    fun guestSeesTheGuestView() {
        // There is no signIn here, so the launch lands on the sign-in screen that offers the guest
        // entry.
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        openFromHome("☺", "You are currently browsing as a Guest.")
    }

    @Test
    fun profileComesFromTheBackendElseFirestore() {
        val auth = TVAuthRepository()
        val fromBackend = runBlocking { auth.getUserProfile("user-amina") }
        assertEquals("Amina W.", fromBackend.displayName)
        assertEquals(SubscriptionTier.NONE, fromBackend.subscriptionTier)

        // This user exists only in Firestore; an active subscriptionStatus with planId flicka_max
        // maps to SubscriptionTier.MAX.
        FirebaseFirestore.getInstance().collection("users").document("user-dana")
            .set(mapOf("email" to "dana@example.com", "displayName" to "Dana K.", "subscriptionStatus" to "active", "planId" to "flicka_max"))
        val fromFirestore = runBlocking { auth.getUserProfile("user-dana") }
        assertEquals("Dana K.", fromFirestore.displayName)
        assertEquals(SubscriptionTier.MAX, fromFirestore.subscriptionTier)
    }
}
