/*
 * Checkout reply pairing a session token with a checkout URL.
 */
package buzz.flicka.tv.core.network

data class TVCheckoutResponse(
    val sessionToken: String,
    val checkoutUrl: String
)
