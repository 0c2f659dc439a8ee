package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.tv.ui.player.TVPlayerScreen

/**
 * Player screen composable handler.
 *
 * Extracts contentId, contentType, and optional episodeId
 * from navigation arguments and passes them to the player screen.
 */
class PlayerComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing contentId leaves the destination blank rather than opening the player.
        val contentId = backStackEntry.arguments?.getString("contentId") ?: return
        // Without a contentType the player is handed "movie".
        val contentType = backStackEntry.arguments?.getString("contentType") ?: "movie"
        val rawEpisodeId = backStackEntry.arguments?.getString("episodeId")
        // "main" marks content without a specific episode
        val episodeId = if (rawEpisodeId == "main") null else rawEpisodeId

        val onBack: () -> Unit = {
            navController.popBackStack()
        }

        // episodeId may be null here; any other value is passed through unchanged.
        TVPlayerScreen(
            contentId = contentId,
            contentType = contentType,
            episodeId = episodeId,
            onBack = onBack,
        )
    }
}
