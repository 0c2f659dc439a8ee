/*
 * Binds the browse destination to TVBrowseScreen: selecting a MovieItem pushes a detail route on
 * the shared NavHostController, while other destination requests go to the handleNavigate function
 * the caller supplies.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.browse.TVBrowseScreen
import buzz.flicka.tv.ui.common.TVNavDestination

/**
 * Browse screen composable handler.
 */
class BrowseComposable(
    private val navController: NavHostController,
    private val handleNavigate: (TVNavDestination) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Detail is pushed on top of browse, so popping from detail returns here; isSeries travels
        // in the route so DetailComposable can read it back.
        val onMovieClick: (MovieItem) -> Unit = { movie ->
            navController.navigate(TVScreen.Detail.createRoute(movie.id, movie.isSeries))
        }

        TVBrowseScreen(
            onMovieSelected = onMovieClick,
            onNavigate = handleNavigate,
        )
    }
}
