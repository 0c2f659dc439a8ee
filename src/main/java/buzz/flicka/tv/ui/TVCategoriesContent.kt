/*
 * Renders the categories screen and wires its callbacks to navigation: a picked movie opens its
 * detail route on the shared controller, and other destination requests pass to the supplied
 * handler.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.tv.ui.categories.TVCategoriesScreen
import buzz.flicka.tv.ui.common.TVNavDestination

class TVCategoriesContent(
    private val navController: NavHostController,
    private val handleNavigate: (TVNavDestination) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A movie with id "42" and isSeries true navigates to "detail/42/true".
        TVCategoriesScreen(
            onMovieClick = { movie ->
                navController.navigate(
                    TVScreen.Detail.createRoute(movie.id, movie.isSeries)
                )
            },
            onNavigate = handleNavigate
        )
    }
}
