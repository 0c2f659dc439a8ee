/*
 * Shows TVPlansScreen for its navigation destination, giving it a back callback that pops the
 * current entry off the shared NavHostController; the plans screen gets no other navigation hooks.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.tv.ui.plans.TVPlansScreen

/**
 * Plans screen composable handler.
 */
class PlansComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = {
            navController.popBackStack()
        }

        TVPlansScreen(onBack = onBack)
    }
}
