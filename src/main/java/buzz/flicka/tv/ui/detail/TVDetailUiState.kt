/*
 * Holds one immutable snapshot of a detail screen's state: the movie and its episodes, the
 * selected episode, access and unlock status, checkout progress and a saved playback position.
 */
package buzz.flicka.tv.ui.detail

import buzz.flicka.tv.data.model.AccessDecision
import buzz.flicka.tv.data.model.EpisodeItem
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.data.model.TVCheckoutSession

/**
 * Both loading flags default to true and all content to empty or null, so a default instance
 * stands for the state before anything has been fetched.
 */
data class TVDetailUiState(
    val isLoading: Boolean = true,
    val movie: MovieItem? = null,
    val episodes: List<EpisodeItem> = emptyList(),
    val selectedEpisode: EpisodeItem? = null,
    val unlockedEpisodeIds: Set<String> = emptySet(),
    val accessDecision: AccessDecision? = null,
    val isCheckingAccess: Boolean = true,
    val isVipOrSeasonPass: Boolean = false,
    val checkoutSession: TVCheckoutSession? = null,
    val checkoutTitle: String? = null,
    val checkoutPriceKes: Int = 10,
    val checkoutInProgress: Boolean = false,
    val checkoutComplete: Boolean = false,
    val savedPositionMs: Long = 0L
)
