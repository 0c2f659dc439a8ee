/*
 * Reads up to ten Firestore watch-progress records for the signed-in or active user and maps them
 * to list items, returning an empty list when no user is found or the query fails.
 */
package buzz.flicka.tv.data.catalogue

import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.data.model.WatchProgressItem
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun getWatchProgressList(): List<WatchProgressItem> {
    val userId = FirebaseAuth.getInstance().currentUser?.uid
        ?: TVAuthRepository().getActiveUserId()
        ?: return emptyList()
    return try {
        FirebaseFirestore.getInstance()
            .collection("watch_progress")
            .whereEqualTo("userId", userId)
            .limit(10L)
            .get()
            .await()
            .documents.mapNotNull { doc ->
                val id = doc.getString("contentId") ?: return@mapNotNull null
                // A missing title defaults to Watch and missing progress to half.
                WatchProgressItem(
                    contentId = id,
                    title = doc.getString("title") ?: "Watch",
                    poster = doc.getString("poster"),
                    progressFraction = (doc.get("progressFraction") as? Number)?.toFloat() ?: 0.5f,
                )
            }
    } catch (_: Exception) {
        emptyList()
    }
}
