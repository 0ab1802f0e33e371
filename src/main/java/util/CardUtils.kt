/*
 * Signs request data with the session key held in CardCipher and returns the signature as hex.
 */
package util

import card.mifare.CardCipher
import card.mifare.toHex
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CardUtils {
    /** The request signature sent as the {signature} path segment: HMAC-SHA256 of the signed values under the session key, in hex. */
    fun hash(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        // This throws when no session key is set, so a key must be in place before any signed
        // request.
        mac.init(SecretKeySpec(CardCipher.key!!, "HmacSHA256"))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8)).toHex()
    }
}
