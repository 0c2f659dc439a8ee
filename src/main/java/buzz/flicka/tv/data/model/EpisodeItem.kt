package buzz.flicka.tv.data.model

/**
 * One episode (part) of a DJ series. streamUrl and downloadUrl are views of videoUrl.
 */
data class EpisodeItem(
    val id: String,
    val episodeNumber: Int,
    val seasonNumber: Int = 1,
    val title: String,
    val description: String = "",
    val imageUrl: String? = null,
    val imageCircularUrl: String? = null,
    val videoId: String? = null,
    val vidId: String? = null,
    val videoUrl: String? = null,
    val priceKes: Int = 10
) {
    val streamUrl: String? get() = videoUrl
    val downloadUrl: String? get() = videoUrl
}
