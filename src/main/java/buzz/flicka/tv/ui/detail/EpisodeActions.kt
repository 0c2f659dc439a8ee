package buzz.flicka.tv.ui.detail

import buzz.flicka.tv.data.model.EpisodeItem
import buzz.flicka.tv.data.model.MovieItem

/**
 * Click on an episode row: selects it, then plays it when unlocked or opens its checkout.
 */
class EpisodePlayAction(
    private val viewModel: TVDetailViewModel,
    private val episode: EpisodeItem,
    private val isUnlocked: Boolean,
    private val onPlayRequested: (String, String, String) -> Unit,
    private val movie: MovieItem
) : () -> Unit {
    override fun invoke() {
        viewModel.selectEpisode(episode)
        if (isUnlocked) onPlayRequested(movie.id, "series", episode.id)
        else viewModel.initiateCheckout(movie, episode.id)
    }
}

/**
 * Focus on an episode row: selects it, so the unlock button acts on that episode.
 */
class EpisodeFocusAction(
    private val viewModel: TVDetailViewModel,
    private val episode: EpisodeItem
) : () -> Unit {
    override fun invoke() = viewModel.selectEpisode(episode)
}
