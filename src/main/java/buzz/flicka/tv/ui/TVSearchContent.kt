/*
 * Renders the search screen; a picked result opens its detail route, and back pops the current
 * entry off the nav controller, so unlike the other content wrappers it takes no destination
 * handler.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.tv.ui.search.TVSearchScreen

class TVSearchContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        TVSearchScreen(
            onMovieClick = { movie ->
                navController.navigate(
                    TVScreen.Detail.createRoute(movie.id, movie.isSeries)
                )
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
