/*
 * Finds a resume position in Firestore watch-progress records for the signed-in or active user,
 * trying the content id then the fallback, and returns 0 if nothing qualifies.
 */
package buzz.flicka.tv.data.catalogue

import buzz.flicka.tv.core.auth.TVAuthRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun getSavedPositionMs(contentId: String, fallbackId: String): Long {
    val userId = FirebaseAuth.getInstance().currentUser?.uid
        ?: TVAuthRepository().getActiveUserId()
        ?: return 0L

    // The set drops the second id when both match, and blank ids are skipped.
    val idsToTry = setOf(contentId, fallbackId).filter { it.isNotBlank() }

    for (id in idsToTry) {
        try {
            val snapshot = FirebaseFirestore.getInstance()
                .collection("watch_progress")
                .document("${userId}_$id")
                .get()
                .await()
            val positionMs = (snapshot.get("positionMs") as? Number)?.toLong() ?: 0L
            val durationMs = (snapshot.get("durationMs") as? Number)?.toLong() ?: 0L
            // Resumes only past 5 s and before 95% watched, e.g. 60000 of 100000 ms qualifies but
            // 96000 does not.
            if (positionMs > 5_000L && (durationMs == 0L || positionMs.toFloat() / durationMs < 0.95f)) {
                return positionMs
            }
        } catch (_: Exception) {
            // try next id
        }
    }
    return 0L
}
