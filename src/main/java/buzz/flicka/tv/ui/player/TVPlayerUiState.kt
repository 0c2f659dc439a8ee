package buzz.flicka.tv.ui.player

import buzz.flicka.tv.data.model.TVCheckoutSession

/**
 * Starts in loading with controls shown; checkoutPriceKes defaults to 10, while PlanCardData
 * defaults to 20.
 */
data class TVPlayerUiState(
    val isLoading: Boolean = true,
    val title: String = "",
    val error: String? = null,
    val isPlaying: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val showControls: Boolean = true,
    val streamLockedByDevice: String? = null,
    val nextEpisodeCountdown: Int? = null,
    val nextEpisodeTitle: String? = null,
    val checkoutSession: TVCheckoutSession? = null,
    val checkoutPriceKes: Int = 10,
    val isPollingCheckout: Boolean = false
)
