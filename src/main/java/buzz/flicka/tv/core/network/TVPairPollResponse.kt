/*
 * Carries a required status string, while the token, uid, email and display name are optional and
 * default to null.
 */
package buzz.flicka.tv.core.network

data class TVPairPollResponse(
    val status: String,
    val customToken: String? = null,
    val uid: String? = null,
    val email: String? = null,
    val displayName: String? = null
)
