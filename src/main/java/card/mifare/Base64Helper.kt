/*
 * Turns bytes into single-line standard Base64 or UTF-8 text; the two text functions give the same
 * result.
 */
package card.mifare

import android.util.Base64

object Base64Helper {
    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    fun bytesToText(data: ByteArray) = String(data, Charsets.UTF_8)

    fun bytesToString(data: ByteArray) = bytesToText(data)
}
