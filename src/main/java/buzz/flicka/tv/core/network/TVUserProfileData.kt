/*
 * Holds a required uid, and every other field defaults to null except isPremium, which defaults to
 * false.
 */
package buzz.flicka.tv.core.network

data class TVUserProfileData(
    val uid: String,
    val email: String? = null,
    val displayName: String? = null,
    val subscriptionStatus: String? = null,
    val planId: String? = null,
    val subscriptionExpiresAt: String? = null,
    val isPremium: Boolean = false
)
