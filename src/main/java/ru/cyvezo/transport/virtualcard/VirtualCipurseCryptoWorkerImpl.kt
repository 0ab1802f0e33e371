/*
 * Answers the reader's authentication with keys that stay in AndroidKeyStore: each call loads the
 * card's key by its alias and runs one HMAC.
 */
package ru.cyvezo.transport.virtualcard

import java.security.KeyStore
import javax.crypto.Mac

/** HMAC-SHA256 under the card's key "<card id>-AUTH" in AndroidKeyStore: CP over VUID and TR, CT over PR and VUID. */
class VirtualCipurseCryptoWorkerImpl : VirtualCipurseCryptoWorker {
    private fun mac(vid: String, first: ByteArray, second: ByteArray): ByteArray {
        // A missing key gives null here, and Mac.init then fails, so authentication needs the
        // card's key to be stored first.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(PCardInfoHelper.pcardId(vid) + "-AUTH", null)
        return Mac.getInstance("HmacSHA256").run {
            init(key)
            update(first)
            doFinal(second)
        }
    }

    override fun calcCP(vid: String, vuid: ByteArray, tr: ByteArray) = mac(vid, vuid, tr)

    override fun calcCT(vid: String, vuid: ByteArray, pr: ByteArray) = mac(vid, pr, vuid)
}
