/*
 * Renders the DJ movies screen; a selected movie opens its detail route through the nav controller
 * and any other destination request goes straight to the handler passed in at construction.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.dj.TVDJMoviesScreen

class TVDJMoviesContent(
    private val navController: NavHostController,
    private val handleNavigate: (TVNavDestination) -> Unit
) {
    /**
     * Because this is an invoke operator, an instance is called like a function, e.g.
     * content(scope, entry).
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        TVDJMoviesScreen(
            onMovieSelected = { movie ->
                navController.navigate(
                    TVScreen.Detail.createRoute(movie.id, movie.isSeries)
                )
            },
            onNavigate = handleNavigate
        )
    }
}
