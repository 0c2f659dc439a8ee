/*
 * Defines the fixed route strings for TV navigation as one object per destination; Detail and
 * Player use placeholder patterns and supply createRoute helpers that fill them with concrete
 * values in the same segment order.
 */
package buzz.flicka.tv.ui

/**
 * Screen routes for TV navigation.
 */
sealed class TVScreen(val route: String) {
    // Auth
    object SignIn : TVScreen("signin")
    
    // Main
    object Browse : TVScreen("browse")
    
    // Content destinations
    object Home : TVScreen("home")
    object Search : TVScreen("search")
    object MyList : TVScreen("mylist")
    object DJMovies : TVScreen("dj_movies")
    object DJSeries : TVScreen("dj_series")
    
    // Detail views
    object Detail : TVScreen("detail/{contentId}/{isSeries}") {
        /**
         * createRoute("42", false) gives "detail/42/false", matching the {contentId}/{isSeries}
         * pattern above.
         */
        fun createRoute(contentId: String, isSeries: Boolean) = "detail/$contentId/$isSeries"
    }
    
    // Player
    object Player : TVScreen("player/{contentId}/{contentType}/{episodeId}") {
        /**
         * episodeId defaults to "main", so createRoute("42", "movie") gives
         * "player/42/movie/main".
         */
        fun createRoute(contentId: String, contentType: String, episodeId: String = "main") = 
            "player/$contentId/$contentType/$episodeId"
    }
    
    // Plans & Purchases
    object Plans : TVScreen("plans")
    object Purchases : TVScreen("purchases")
    
    // Browse Categories
    object Categories : TVScreen("categories")
    
    // Account
    object Account : TVScreen("account")
}
