package buzz.flicka.tv.ui.common

/**
 * The ten destinations of the nav rail, in rail order, each with its rail icon and label.
 */
enum class TVNavDestination(val icon: String, val label: String) {
    HOME("⌂", "Home"),
    SEARCH("⌕", "Search"),
    BROWSE("▦", "Browse"),
    CATEGORIES("☰", "Categories"),
    DJ_MOVIES("♫", "DJ Movies"),
    DJ_SERIES("▶", "DJ Series"),
    MY_LIST("♥", "My List"),
    PURCHASES("✓", "Purchases"),
    PLANS("★", "Plans"),
    ACCOUNT("☺", "Account");

    companion object {
        // Home's see-all links name these; each opens the nearest rail destination.
        val MOVIES = BROWSE
        val DJS = DJ_MOVIES
        val SERIES = DJ_SERIES
    }
}
