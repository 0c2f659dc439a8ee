package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.data.model.WatchProgressItem
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.home.TVHomeScreen

/**
 * Home screen composable handler with navigation callbacks.
 *
 * Passes onMovieClick, onNavigate, and onWatchProgressClick closures
 * to TVHomeScreen.
 */
class HomeComposable(
    private val navController: NavHostController,
    private val handleNavigate: (TVNavDestination) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Same Detail route as Browse; isSeries travels in the route so Detail receives it as an
        // argument.
        val onMovieClick: (MovieItem) -> Unit = { movie ->
            navController.navigate(TVScreen.Detail.createRoute(movie.id, movie.isSeries))
        }

        // The contentId is sent as the content with no episode ("main"), which PlayerComposable
        // turns into null.
        val onWatchProgressClick: (WatchProgressItem) -> Unit = { item ->
            val contentType = if (item.isSeries) "series" else "movie"
            navController.navigate(TVScreen.Player.createRoute(item.contentId, contentType))
        }

        // Top-level destination switching is delegated unchanged to the caller's handleNavigate.
        TVHomeScreen(
            onMovieSelected = onMovieClick,
            onNavigate = handleNavigate,
            onWatchProgressClick = onWatchProgressClick,
        )
    }
}
