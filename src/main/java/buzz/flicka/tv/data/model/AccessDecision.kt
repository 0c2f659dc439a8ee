package buzz.flicka.tv.data.model

/**
 * The result of an access check, with the prompt to show and the price asked when access is not
 * allowed.
 */
data class AccessDecision(
    val result: AccessResult,
    val message: String? = null,
    val contentId: String? = null,
    val priceKes: Int = 0
)
