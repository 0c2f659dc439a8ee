/*
 * Pair of strings holding a checkout session token and its URL.
 */
package buzz.flicka.tv.data.model

data class TVCheckoutSession(
    val sessionToken: String,
    val checkoutUrl: String
)
