package buzz.flicka.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.tv.ui.auth.TVSignInScreen

/**
 * Sign-in screen composable handler.
 *
 * Navigates to Home on successful sign-in or when skipped,
 * removing the sign-in screen from the back stack.
 */
class SignInComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onSignedIn: () -> Unit = {
            navController.navigate(TVScreen.Home.route) {
                // Inclusive pop drops SignIn itself, so pressing Back on Home exits instead of
                // returning to sign-in.
                popUpTo(TVScreen.SignIn.route) { inclusive = true }
            }
        }

        // Same navigation as onSignedIn; keep both in step if the Home route or stack handling
        // changes.
        val onSkip: () -> Unit = {
            navController.navigate(TVScreen.Home.route) {
                popUpTo(TVScreen.SignIn.route) { inclusive = true }
            }
        }

        TVSignInScreen(
            onSignedIn = onSignedIn,
            onContinueAsGuest = onSkip,
        )
    }
}
