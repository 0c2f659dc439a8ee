/*
 * Reads contentId and isSeries from the back stack entry's arguments and renders TVDetailScreen
 * with them, wiring play requests to a pushed player route and back to a pop of the
 * NavHostController.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.tv.ui.detail.TVDetailScreen

/**
 * Detail screen composable handler.
 *
 * Extracts contentId and isSeries from navigation arguments
 * and passes them to the Detail screen.
 */
class DetailComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // With no arguments or no contentId the composable returns early and draws nothing for
        // this entry.
        val contentId = backStackEntry.arguments?.getString("contentId") ?: return
        // A missing Bundle falls back to false, and getBoolean itself yields false for an absent
        // key.
        val isSeries = backStackEntry.arguments?.getBoolean("isSeries") ?: false

        val onPlay: (String, String, String) -> Unit = { id, type, episodeId ->
            navController.navigate(TVScreen.Player.createRoute(id, type, episodeId))
        }

        val onBack: () -> Unit = {
            navController.popBackStack()
        }

        TVDetailScreen(
            contentId = contentId,
            isSeries = isSeries,
            onPlayRequested = onPlay,
            onBack = onBack,
        )
    }
}
