/*
 * Builds the whole TV interface: a left navigation rail beside a NavHost that holds every screen,
 * plus an update dialog drawn over both. The start screen depends on whether TVAuthRepository
 * reports a signed-in user. One navigateTo lambda turns rail destinations into routes and is
 * shared by the rail and most screens. The current route, read from the back stack, decides
 * whether the rail shows and which item it marks. An update check runs once when the composable
 * first enters composition and can raise the dialog.
 */
package buzz.flicka.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.update.TVAppUpdateDialog
import buzz.flicka.tv.core.update.TVAppUpdateHelper
import buzz.flicka.tv.core.update.TVAppUpdateInfo
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.common.TVNavRail

/**
 * Root composable for Flicka TV.
 * Auth-aware navigation: routes to SignIn or Home based on auth state.
 * Persistent left-side nav rail visible on all main screens.
 */
@Composable
fun FlickaTVApp() {
    // One controller is remembered across recompositions and shared by the rail lambda and every
    // screen, so they all act on the same back stack.
    val navController = rememberNavController()
    // Remembered so recompositions reuse one repository instance instead of making a new one.
    val authRepository = remember { TVAuthRepository() }
    val context = LocalContext.current

    // Determine start destination based on auth state
    val startDestination = if (authRepository.isUserLoggedIn()) {
        // This is not remembered, so isUserLoggedIn is called again on every recomposition of this
        // function.
        TVScreen.Home.route
    } else {
        TVScreen.SignIn.route
    }

    // Update check state — runs once on startup
    var updateInfo by remember { mutableStateOf<TVAppUpdateInfo?>(null) }
    // The dialog needs both values: updateInfo holds the data, and this flag alone is cleared on
    // dismiss.
    var showUpdateDialog by remember { mutableStateOf(false) }

    // The Unit key makes the effect start once per entry into composition rather than on each
    // recomposition. It is cancelled if FlickaTVApp leaves composition.
    LaunchedEffect(Unit) {
        try {
            val info = TVAppUpdateHelper.checkUpdate(context)
            // State changes only when an update exists. Otherwise updateInfo stays null and the
            // dialog never appears.
            if (info.hasUpdate) {
                updateInfo = info
                showUpdateDialog = true
            }
        } catch (_: Exception) {
            // Silently ignore check failures
        }
    }

    // Reading the back stack as State makes this function recompose after each navigation, which
    // recomputes currentRoute, showNavRail and focusedDestination.
    val navBackStackEntry = navController.currentBackStackEntryAsState().value
    // This is null before the NavHost has placed its first entry. It is the registered route
    // pattern, not a route with argument values filled in.
    val currentRoute = navBackStackEntry?.destination?.route

    // Navigate to a nav rail destination
    val navigateTo: (TVNavDestination) -> Unit = { dest ->
        val targetRoute = when (dest) {
            // This when is used as a value and has no else branch, so every TVNavDestination must
            // be mapped here or the code will not compile.
            TVNavDestination.HOME -> TVScreen.Home.route
            TVNavDestination.SEARCH -> TVScreen.Search.route
            TVNavDestination.BROWSE -> TVScreen.Browse.route
            TVNavDestination.CATEGORIES -> TVScreen.Categories.route
            TVNavDestination.DJ_MOVIES -> TVScreen.DJMovies.route
            TVNavDestination.DJ_SERIES -> TVScreen.DJSeries.route
            TVNavDestination.MY_LIST -> TVScreen.MyList.route
            TVNavDestination.PURCHASES -> TVScreen.Purchases.route
            TVNavDestination.PLANS -> TVScreen.Plans.route
            TVNavDestination.ACCOUNT -> TVScreen.Account.route
        }
        if (currentRoute != targetRoute) {
            // Skipping the navigate call when the target is already showing avoids reloading the
            // current screen after a repeated rail click.
            navController.navigate(targetRoute) {
                // Avoid building up a large back stack
                popUpTo(TVScreen.Home.route) { saveState = true }
                // This prevents a second copy of the target when it is already on top. An example
                // is choosing Home after the pop has left Home on top.
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // Determine if the nav rail should be visible
    val showNavRail = currentRoute != TVScreen.SignIn.route &&
        currentRoute?.startsWith("player") != true &&
        currentRoute?.startsWith("detail") != true

    // Determine which nav rail item is selected
    val focusedDestination = when (currentRoute) {
        // The else branch covers sign-in, detail, player and a null route. The rail is hidden on
        // the first three. A null route leaves the rail visible with HOME marked.
        TVScreen.Home.route -> TVNavDestination.HOME
        TVScreen.Browse.route -> TVNavDestination.BROWSE
        TVScreen.Categories.route -> TVNavDestination.CATEGORIES
        TVScreen.DJMovies.route -> TVNavDestination.DJ_MOVIES
        TVScreen.DJSeries.route -> TVNavDestination.DJ_SERIES
        TVScreen.Search.route -> TVNavDestination.SEARCH
        TVScreen.MyList.route -> TVNavDestination.MY_LIST
        TVScreen.Purchases.route -> TVNavDestination.PURCHASES
        TVScreen.Plans.route -> TVNavDestination.PLANS
        TVScreen.Account.route -> TVNavDestination.ACCOUNT
        else -> TVNavDestination.HOME
    }

    // The outer Box lets the update dialog below draw over both the rail and the content.
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Persistent left-side nav rail (hidden on sign-in, player, detail)
            if (showNavRail) {
                // The rail takes only the width it needs. The content Box fills the rest through
                // weight(1f).
                TVNavRail(
                    currentDestination = focusedDestination,
                    onNavigate = navigateTo,
                )
            }

            // Main content area
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // startDestination comes from the auth check above. The routes registered below
                // must match the strings used by navigateTo and focusedDestination.
                NavHost(
                    navController = navController,
                    startDestination = startDestination,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    composable(TVScreen.SignIn.route) {
                        // Each screen function receives the controller and returns content. That
                        // content is then invoked with this destination's AnimatedContentScope and
                        // its NavBackStackEntry.
                        SignInComposable(navController = navController)(this, it)
                    }

                    composable(TVScreen.Home.route) {
                        // Screens given navigateTo move through the same pop-to-Home, single-top
                        // logic as the rail.
                        HomeComposable(
                            navController = navController,
                            handleNavigate = navigateTo,
                        )(this, it)
                    }

                    composable(TVScreen.Browse.route) {
                        BrowseComposable(
                            navController = navController,
                            handleNavigate = navigateTo,
                        )(this, it)
                    }

                    composable(TVScreen.Categories.route) {
                        TVCategoriesContent(
                            navController = navController,
                            handleNavigate = navigateTo,
                        )(this, it)
                    }

                    composable(TVScreen.DJMovies.route) {
                        TVDJMoviesContent(
                            navController = navController,
                            handleNavigate = navigateTo,
                        )(this, it)
                    }

                    composable(TVScreen.DJSeries.route) {
                        TVDJSeriesContent(
                            navController = navController,
                            handleNavigate = navigateTo,
                        )(this, it)
                    }

                    composable(TVScreen.Search.route) {
                        // Search receives only the controller, so any navigation it starts uses
                        // navController directly rather than the rail logic.
                        TVSearchContent(navController = navController)(this, it)
                    }

                    composable(TVScreen.MyList.route) {
                        TVMyListContent(
                            navController = navController,
                            handleNavigate = navigateTo,
                        )(this, it)
                    }

                    composable(TVScreen.Purchases.route) {
                        TVPurchasesContent(
                            navController = navController,
                            handleNavigate = navigateTo,
                        )(this, it)
                    }

                    composable(TVScreen.Plans.route) {
                        PlansComposable(navController = navController)(this, it)
                    }

                    // The argument names and types declared here are what DetailComposable can
                    // read from the back stack entry. They must match the placeholders in
                    // TVScreen.Detail.route.
                    composable(
                        route = TVScreen.Detail.route,
                        arguments = listOf(
                            navArgument("contentId") { type = NavType.StringType },
                            navArgument("isSeries") { type = NavType.BoolType },
                        ),
                    ) {
                        DetailComposable(navController = navController)(this, it)
                    }

                    // All three player arguments are declared as strings, including episodeId.
                    composable(
                        route = TVScreen.Player.route,
                        arguments = listOf(
                            navArgument("contentId") { type = NavType.StringType },
                            navArgument("contentType") { type = NavType.StringType },
                            navArgument("episodeId") { type = NavType.StringType },
                        ),
                    ) {
                        PlayerComposable(navController = navController)(this, it)
                    }

                    composable(TVScreen.Account.route) {
                        // Account also receives only the controller, like SignIn, Search, Plans,
                        // Detail and Player.
                        AccountComposable(navController = navController)(this, it)
                    }
                }
            }
        }

        // Update dialog overlay, shown if an update is available
        if (showUpdateDialog && updateInfo != null) {
            // The null check above guards this first read. onDismiss reads updateInfo again when
            // it runs, passes latestVersionCode to dismissUpdate, then hides the dialog while
            // leaving updateInfo set.
            TVAppUpdateDialog(
                updateInfo = updateInfo!!,
                onDismiss = {
                    TVAppUpdateHelper.dismissUpdate(context, updateInfo!!.latestVersionCode)
                    showUpdateDialog = false
                },
            )
        }
    }
}
