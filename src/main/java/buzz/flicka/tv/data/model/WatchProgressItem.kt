/*
 * Progress record for one watched item, with optional episode details and a millisecond position.
 */
package buzz.flicka.tv.data.model

data class WatchProgressItem(
    val contentId: String,
    val title: String,
    val poster: String?,
    val progressFraction: Float,
    val isSeries: Boolean = false,
    val episodeNumber: Int? = null,
    val durationLabel: String = "Continue",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val currentEpisodeTitle: String? = null
) {
    /**
     * progress returns progressFraction unchanged.
     */
    val progress: Float get() = progressFraction
}
