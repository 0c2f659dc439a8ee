/*
 * Holds a pairing id and a code as two required, non-null strings.
 */
package buzz.flicka.tv.core.network

data class TVPairCreateResponse(
    val pairingId: String,
    val code: String
)
