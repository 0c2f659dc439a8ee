/*
 * Immutable plan-card values; priceKes defaults to 20, while features has no default.
 */
package buzz.flicka.tv.ui.plans

data class PlanCardData(
    val id: String,
    val title: String,
    val price: String,
    val duration: String,
    val priceKes: Int = 20,
    val extraLabel: String = "",
    val features: List<String>
)
