/*
 * Checks the access decisions of AccessControlRepository against the test backend and, with the
 * backend offline, against Firestore entitlement and order documents. Paid status is granted by
 * adding a user id to backend.paidUsers and withdrawn in a finally block, so later tests start
 * unpaid.
 */
package buzz.flicka.tv

import buzz.flicka.tv.core.access.AccessControlRepository
import buzz.flicka.tv.data.model.AccessResult
import buzz.flicka.tv.data.model.AccessType
import buzz.flicka.tv.data.model.EpisodeItem
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(FlickaTestRunner::class)
class AccessControlTest : AppTest() {
    /**
     * Each call builds a new repository and blocks on checkAccess, always offering 15 KES; the
     * premium case reports 99 regardless.
     */
    private fun check(id: String, type: AccessType) = runBlocking { AccessControlRepository().checkAccess(id, type, priceKes = 15) }

    @Test
    fun decisionsForEachAccessType() {
        // Before signIn, even free content needs a login.
        assertEquals(AccessResult.LOGIN_REQUIRED, check("5101", AccessType.FREE).result)
        signIn()
        assertEquals(AccessResult.ALLOWED, check("5101", AccessType.FREE).result)
        val movie = check("5101", AccessType.DJ_MOVIE)
        assertEquals(AccessResult.PURCHASE_REQUIRED, movie.result)
        assertEquals(15, movie.priceKes)
        assertEquals(AccessResult.PURCHASE_REQUIRED, check("900", AccessType.DJ_SERIES).result)
        val premium = check("5101", AccessType.PREMIUM)
        assertEquals(AccessResult.SUBSCRIPTION_REQUIRED, premium.result)
        assertEquals(99, premium.priceKes)

        // Once the signed-in user is paid, both purchasable types are allowed.
        backend.paidUsers += "user-amina"
        try {
            assertEquals(AccessResult.ALLOWED, check("5101", AccessType.DJ_MOVIE).result)
            assertEquals(AccessResult.ALLOWED, check("900", AccessType.DJ_SERIES).result)
        } finally {
            backend.paidUsers -= "user-amina"
        }
    }

    @Test
    fun withoutTheBackendFirestoreEntitlementsAndOrdersDecide() {
        signIn("carol@example.com", "matatu-77")
        val db = FirebaseFirestore.getInstance()
        // The entitlement names dj-5103, yet a check of plain 5103 is allowed, while 5104 with no
        // document still needs a purchase.
        db.collection("entitlements").document("e-carol-1")
            .set(mapOf("userId" to "user-carol", "contentId" to "dj-5103", "status" to "active"))
        db.collection("orders").document("o-carol-1")
            .set(mapOf("userId" to "user-carol", "contentId" to "905", "contentType" to "dj_series", "amount" to 20L, "status" to "completed"))
        val episode = EpisodeItem(id = "905_ep2", episodeNumber = 2, title = "Part 2")
        TestBackend.offline {
            assertEquals(AccessResult.ALLOWED, check("5103", AccessType.DJ_MOVIE).result)
            assertEquals(AccessResult.PURCHASE_REQUIRED, check("5104", AccessType.DJ_MOVIE).result)
            // A series order under 30 KES without isSeasonPass does not unlock its episodes.
            assertFalse(runBlocking { AccessControlRepository().checkEpisodeAccess("905", episode) })
            // Rewrites the same order with amount 30; the unchanged episode then unlocks, so 30
            // KES is enough here without isSeasonPass.
            db.collection("orders").document("o-carol-1")
                .set(mapOf("userId" to "user-carol", "contentId" to "905", "contentType" to "dj_series", "amount" to 30L, "status" to "completed"))
            assertTrue(runBlocking { AccessControlRepository().checkEpisodeAccess("905", episode) })
        }
    }
}
