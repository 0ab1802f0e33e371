/*
 * Holds card state for the whole process in plain fields: the reader status and the count of
 * failed reads. tlvValue walks a BER-TLV byte array item by item to find one tag.
 * saveDeeplinkOperation encrypts a payload with the session key and commits it to shared
 * preferences.
 */
package helpers

import card.mifare.Base64Helper
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.App

/** Card helpers: the state of the card reader, TLV look-up, and the card operation kept for a payment's return. */
object CardHelpers {
    private var readerStatus = 0

    /** Failed reads since the last good one. */
    @JvmField
    var failedReads = 0

    @JvmStatic
    fun setReaderStatus(status: Int) {
        readerStatus = status
    }

    @JvmStatic
    fun readerStatus() = readerStatus

    /** The value under [tag] among the BER-TLV items of [data] (lengths of one byte, or 81/82 and one or two). */
    @JvmStatic
    fun tlvValue(tag: ByteArray, data: ByteArray): ByteArray {
        var i = 0
        while (i < data.size) {
            // copyOfRange throws when fewer bytes than tag.size remain at i.
            val found = data.copyOfRange(i, i + tag.size).contentEquals(tag)
            i += tag.size
            var length = data[i++].toInt() and 0xFF
            // A first length byte above 0x80 gives the number of length bytes that follow. For
            // example, 81 2C gives 0x2C, and 82 01 04 gives (0x01 shl 8) or 0x04, which is 260.
            if (length > 0x80) length = (1..length - 0x80).fold(0) { v, _ -> (v shl 8) or (data[i++].toInt() and 0xFF) }
            if (found) return data.copyOfRange(i, i + length)
            // A non-matching item is skipped whole, so tags are matched only at item starts and
            // never inside values.
            i += length
        }
        // Reached when the data ends without a match, which includes empty data.
        throw NoSuchElementException("no TLV item")
    }

    /**
     * Keeps [payload], the operation being paid, in settings/deeplink-operation while the payment goes on in a bank
     * app, as the main activity reads it back on the return: Gson JSON under AES/CBC/PKCS7 with the session key, IV
     * the first 16 bytes of SHA-256(SHA-256(key)), encoded as Base64.
     */
    @JvmStatic
    fun saveDeeplinkOperation(payload: Any) {
        // The !! throws NullPointerException when there is no session key, for example after
        // Session.clear.
        val key = Session.encryptionKey()!!
        // Both the digest and the cipher are requested from the provider named SC.
        val sha = { data: ByteArray -> MessageDigest.getInstance("SHA-256", "SC").digest(data) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(sha(sha(key)).copyOf(16)))
        val stored = Base64Helper.encode(cipher.doFinal(Gson().toJson(payload).toByteArray()))
        // commit writes synchronously, so the value is stored before this method returns.
        App.getContext().getSharedPreferences("settings", 0).edit().putString("deeplink-operation", stored).commit()
    }
}
