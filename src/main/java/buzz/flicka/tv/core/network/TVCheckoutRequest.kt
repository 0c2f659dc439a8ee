/*
 * Checkout request with content details, integer priceKes, and an optional user.
 */
package buzz.flicka.tv.core.network

data class TVCheckoutRequest(
    val contentId: String,
    val contentTitle: String,
    val contentType: String,
    val priceKes: Int,
    val userId: String? = null
)
