package buzz.flicka.tv.ui.browse

/**
 * Which filter's option dialog is open on the browse screen; NONE when no dialog shows.
 */
enum class TVFilterType {
    NONE,
    SORT,
    CATEGORY,
    GENRE,
    DJ,
    LANGUAGE,
    YEAR,
    AGE_RATING
}
