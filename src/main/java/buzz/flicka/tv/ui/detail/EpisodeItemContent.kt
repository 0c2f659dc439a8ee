/*
 * Renders one episode row of a lazy list from the current detail UI state. Each call reads the
 * state, strips whitespace and a leading "dj-" or "DJ-" from ids, and checks the episode against
 * the unlocked set under several key formats. The unlock result and whether this episode is
 * selected go to EpisodeRowItem, along with remembered play and focus actions.
 */
package buzz.flicka.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import buzz.flicka.tv.data.model.EpisodeItem
import buzz.flicka.tv.data.model.MovieItem

internal class EpisodeItemContent(
    private val items: List<EpisodeItem>,
    private val viewModel: TVDetailViewModel,
    private val onPlayRequested: Function3<String, String, String, Unit>,
    private val movie: MovieItem,
    private val uiState: State<TVDetailUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from the same list that set the item count, or this throws.
        val episode = items[index]
        // Reading the State value during composition makes the row recompose whenever the detail
        // state changes.
        val currentState = uiState.value
        val selectedEpisode = currentState.selectedEpisode
        val unlockedSet = currentState.unlockedEpisodeIds
        val hasAllAccess = currentState.isVipOrSeasonPass
        // Taken from the state's movie, not the movie property. For example, " dj-42 " becomes
        // "42"; with no movie it becomes "", so the built keys start with an underscore.
        val movieId = (currentState.movie?.id?.trim()?.removePrefix("dj-")?.removePrefix("DJ-") ?: "")
        val episodeId = episode.id.trim().removePrefix("dj-").removePrefix("DJ-")
        val seasonNumber = episode.seasonNumber
        val episodeNumber = episode.episodeNumber
        // Unlocked ids may be stored in any of several formats, so every known form is checked.
        val isEpisodeUnlocked = hasAllAccess || unlockedSet.contains(episode.id) || unlockedSet.contains(episodeId) ||
                (!episode.videoId.isNullOrBlank() && (unlockedSet.contains(episode.videoId) || unlockedSet.contains(episode.videoId.removePrefix("dj-").removePrefix("DJ-")))) ||
                (!episode.vidId.isNullOrBlank() && (unlockedSet.contains(episode.vidId) || unlockedSet.contains(episode.vidId.removePrefix("dj-").removePrefix("DJ-")))) ||
                listOf(
                    "${movieId}_$episodeNumber",
                    "${movieId}_ep$episodeNumber",
                    "${movieId}-ep-$episodeNumber",
                    "${movieId}_ep_$episodeNumber",
                    "${movieId}_ep_${seasonNumber}_${episodeNumber}",
                    "${movieId}_ep_1_$episodeNumber",
                    "episode_${movieId}_s${seasonNumber}e${episodeNumber}",
                    "episode_${movieId}_s1e${episodeNumber}"
                ).any { unlockedSet.contains(it) }
        // This compares raw ids, not the stripped ones. A null selection selects no row.
        val selectedState = (selectedEpisode?.id == episode.id) 
        // The play action is rebuilt when its unlock flag changes, so a newly unlocked episode
        // plays with the current value.
        EpisodeRowItem(episode, isEpisodeUnlocked, selectedState, remember(viewModel, episode, isEpisodeUnlocked, onPlayRequested, movie) { EpisodePlayAction(viewModel, episode, isEpisodeUnlocked, onPlayRequested, movie) }, remember(viewModel, episode) { EpisodeFocusAction(viewModel, episode) })
    }
}
