/*
 * Turns Base64 text, hex vids and plain UTF-8 strings into bytes; decode expects single-line
 * Base64.
 */
package card.mifare

import android.util.Base64

object Base64Codec {
    fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

    /** A vid is the card id in hex. */
    fun decodeVid(vid: String): ByteArray = vid.fromHex()

    fun toBytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
}
