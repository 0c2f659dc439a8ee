/*
 * Renders the DJ series screen, mapping a selected title to its detail route on the nav controller
 * and forwarding other destination requests to the supplied handler.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.dj.TVDJSeriesScreen

class TVDJSeriesContent(
    private val navController: NavHostController,
    private val handleNavigate: (TVNavDestination) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The route's last segment comes from movie.isSeries, so a series picked here yields e.g.
        // "detail/7/true".
        TVDJSeriesScreen(
            onMovieSelected = { movie ->
                navController.navigate(
                    TVScreen.Detail.createRoute(movie.id, movie.isSeries)
                )
            },
            onNavigate = handleNavigate
        )
    }
}
