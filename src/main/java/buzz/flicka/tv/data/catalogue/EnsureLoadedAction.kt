/*
 * Exposes the repository's fetchRemoteCatalogue call as a suspend action invoked like a function.
 */
package buzz.flicka.tv.data.catalogue

private class EnsureLoadedAction(private val repository: CatalogueRepository) {
    suspend operator fun invoke() = repository.fetchRemoteCatalogue()
}
