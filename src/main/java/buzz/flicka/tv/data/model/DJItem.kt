package buzz.flicka.tv.data.model

/**
 * A DJ commentator: id, display name, a one-line role and a portrait.
 */
data class DJItem(
    val id: String,
    val name: String,
    val role: String,
    val imageUrl: String? = null
)
