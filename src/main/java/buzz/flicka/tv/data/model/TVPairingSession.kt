/*
 * Values of one pairing session: an id, a code and a QR URL.
 */
package buzz.flicka.tv.data.model

data class TVPairingSession(
    val pairingId: String,
    val code: String,
    val qrUrl: String
)
