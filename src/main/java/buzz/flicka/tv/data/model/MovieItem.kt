package buzz.flicka.tv.data.model

/**
 * A catalogue title, a movie or a DJ series. The screens read some fields under other names; those
 * names are views of the one value the catalogue sets (posterPath is thumbnail, streamUrl is
 * mediaUrl, isSeries is isDJSeries, and so on).
 */
data class MovieItem(
    val id: String,
    val title: String,
    val description: String = "",
    val thumbnail: String? = null,
    val imageUrl: String? = null,
    val releaseDate: String? = null,
    val year: String = releaseDate?.take(4).orEmpty(),
    val rating: Double = 0.0,
    val runtime: String? = null,
    val accessType: AccessType = AccessType.DJ_MOVIE,
    val priceKes: Int = 10,
    val isDJ: Boolean = false,
    val djName: String? = null,
    val djId: String? = null,
    val vidId: String? = null,
    val videoId: String? = null,
    val mediaUrl: String? = null,
    val isDJSeries: Boolean = false,
    val totalParts: Int = 1,
    val genres: List<String> = emptyList(),
    val quality: String = "HD",
    val language: String = "",
    val ageRating: String = "",
    val cast: List<String> = emptyList()
) {
    val posterPath: String? get() = thumbnail
    val backdropPath: String? get() = imageUrl
    val imageRes: String? get() = thumbnail
    val overview: String get() = description
    val streamUrl: String? get() = mediaUrl
    val downloadUrl: String? get() = mediaUrl
    val isSeries: Boolean get() = isDJSeries
    val itemType: String get() = if (isDJSeries) "series" else "movie"
    val category: String get() = genres.joinToString(", ")
    val releaseYear: String get() = year
    val voteAverage: Double get() = rating
    val director: String get() = djName.orEmpty()
}
