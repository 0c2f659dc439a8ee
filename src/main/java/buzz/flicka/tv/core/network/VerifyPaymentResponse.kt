/*
 * Holds ok and verified flags plus a nullable status, and all three must be passed because none
 * has a default.
 */
package buzz.flicka.tv.core.network

data class VerifyPaymentResponse(
    val ok: Boolean,
    val verified: Boolean,
    val status: String?
)
