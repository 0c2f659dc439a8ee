/*
 * Checkout status reply that holds a single free-form status string.
 */
package buzz.flicka.tv.core.network

data class TVCheckoutStatusResponse(
    val status: String
)
