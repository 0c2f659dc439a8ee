/*
 * Request body naming the content to authorize, with an optional episode.
 */
package buzz.flicka.tv.core.network

data class PlaybackAuthRequest(
    val contentId: String,
    val contentType: String,
    val episodeId: String? = null
)
