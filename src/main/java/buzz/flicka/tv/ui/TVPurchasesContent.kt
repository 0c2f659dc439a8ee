/*
 * Renders the purchases screen, sending a selected title to its detail route on the nav controller
 * and passing all other destination requests to the constructor's handler.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.purchases.TVPurchasesScreen

class TVPurchasesContent(
    private val navController: NavHostController,
    private val handleNavigate: (TVNavDestination) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each selection pushes a new detail entry onto the back stack, so going back returns to
        // purchases.
        TVPurchasesScreen(
            onMovieSelected = { movie ->
                navController.navigate(
                    TVScreen.Detail.createRoute(movie.id, movie.isSeries)
                )
            },
            onNavigate = handleNavigate
        )
    }
}
