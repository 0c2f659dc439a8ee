/*
 * Renders the my-list screen; selecting an item navigates to its detail route via the nav
 * controller, while other destination requests are forwarded unchanged to the handler.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.mylist.TVMyListScreen

/**
 * Holds the controller only for the jump to detail; all other navigation is delegated to
 * handleNavigate.
 */
class TVMyListContent(
    private val navController: NavHostController,
    private val handleNavigate: (TVNavDestination) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        TVMyListScreen(
            onMovieSelected = { movie ->
                navController.navigate(
                    TVScreen.Detail.createRoute(movie.id, movie.isSeries)
                )
            },
            onNavigate = handleNavigate
        )
    }
}
