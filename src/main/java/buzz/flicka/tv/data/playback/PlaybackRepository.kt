/*
 * Asks the backend whether the signed-in user may stream some content, and returns every outcome
 * as a PlaybackSession instead of an exception or raw response. With no ID token it returns at
 * once without a network call. Otherwise it sends the token as a bearer header and copies a
 * successful body field by field, while error statuses and thrown exceptions become failed
 * sessions with a readable message.
 */
package buzz.flicka.tv.data.playback

import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.FlickaApiService
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.core.network.PlaybackAuthRequest
import buzz.flicka.tv.core.network.PlaybackSessionResponse
import buzz.flicka.tv.data.model.PlaybackSession
import retrofit2.Response

/**
 * The default arguments let callers build it with no arguments, or pass their own service and auth
 * repository.
 */
class PlaybackRepository(
    private val api: FlickaApiService = NetworkClient.apiService,
    private val authRepo: TVAuthRepository = TVAuthRepository()
) {
    suspend fun requestPlaybackAuthorization(
        contentId: String,
        contentType: String,
        episodeId: String? = null
    ): PlaybackSession {
        // This early failure reports 0 remaining minutes, while the later failures report null.
        val idToken = authRepo.getIdToken() ?: return PlaybackSession(
            ok = false,
            streamUrl = null,
            maxQuality = null,
            remainingMinutes = 0,
            error = "Authentication required. Please sign in to watch."
        )
        return try {
            val request = PlaybackAuthRequest(contentId, contentType, episodeId)
            val response: Response<PlaybackSessionResponse> = api.authorizePlayback("Bearer $idToken", request)
            // An empty body on a 2xx status is handled like a refusal.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                PlaybackSession(
                    ok = body.ok,
                    streamUrl = body.streamUrl,
                    maxQuality = body.maxQuality,
                    remainingMinutes = body.remainingMinutes,
                    error = body.error
                )
            } else {
                // Every non-success status, whatever its code, gets the same purchase-or-quota
                // message.
                PlaybackSession(
                    ok = false,
                    streamUrl = null,
                    maxQuality = null,
                    remainingMinutes = null,
                    error = "Access denied: Purchase required or daily quota exceeded."
                )
            }
        } catch (e: Exception) {
            // Thrown exceptions end here; the exception's message is shown when present, otherwise
            // a generic connection message.
            PlaybackSession(
                ok = false,
                streamUrl = null,
                maxQuality = null,
                remainingMinutes = null,
                error = e.localizedMessage ?: "Failed to connect to streaming servers."
            )
        }
    }
}
