/*
 * Groups four required strings: a reference, an order id, a content id and a type.
 */
package buzz.flicka.tv.core.network

data class VerifyPaymentRequest(
    val reference: String,
    val orderId: String,
    val contentId: String,
    val type: String
)
