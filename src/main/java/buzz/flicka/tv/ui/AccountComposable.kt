/*
 * Shows TVAccountScreen with two closures over the shared NavHostController: back pops one entry,
 * and sign-out, passed as onSignIn, navigates to the sign-in route.
 */
package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.tv.ui.account.TVAccountScreen

/**
 * Account screen composable handler.
 */
class AccountComposable(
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

        val onSignIn: () -> Unit = {
            navController.navigate(TVScreen.SignIn.route) {
                // popUpTo(0) with inclusive = true is the usual way to clear the whole back stack,
                // so sign-in becomes the only entry.
                popUpTo(0) { inclusive = true }
            }
        }

        TVAccountScreen(
            onBack = onBack,
            onSignOut = onSignIn,
        )
    }
}
