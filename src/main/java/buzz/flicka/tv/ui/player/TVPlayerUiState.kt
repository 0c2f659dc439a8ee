package buzz.flicka.tv.ui.player

import buzz.flicka.tv.data.model.TVCheckoutSession

/**
 * Starts in loading with controls shown; priceKes defaults to 10, while PlanCardData
 * defaults to 20.
 */
data class TVPlayerUiState(
    val isLoading: Boolean = true,
    val title: String = "",
    val errorMessage: String? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val controlsVisible: Boolean = true,
    val activeDeviceName: String? = null,
    val nextEpisodeCountdown: Int? = null,
    val nextEpisodeTitle: String? = null,
    val checkoutSession: TVCheckoutSession? = null,
    val priceKes: Int = 10,
    val showCheckout: Boolean = false
)
