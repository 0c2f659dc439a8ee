/*
 * Snapshot of a user account. Omitted fields default to tier NONE, no expiry, zero minutes and
 * empty lists.
 */
package buzz.flicka.tv.data.model

data class UserProfile(
    val uid: String,
    val email: String,
    val displayName: String? = null,
    val subscriptionTier: SubscriptionTier = SubscriptionTier.NONE,
    val expiresAt: Long? = null,
    val remainingMinutesToday: Int = 0,
    val unlockedContentIds: List<String> = emptyList(),
    val watchHistory: List<WatchProgressItem> = emptyList()
)
