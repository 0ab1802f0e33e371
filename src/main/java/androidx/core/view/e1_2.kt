package androidx.core.view

import card.mifare.Base64Helper
import card.mifare.CardCipher
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.App

/** App helpers kept under this name: the state of the card reader, TLV look-up, and the payment saved for a bank app. */
object e1_2 {
    private var readerStatus = 0

    /** Failed reads since the last good one. */
    @JvmField
    var d = 0

    @JvmStatic
    fun K(status: Int) {
        readerStatus = status
    }

    @JvmStatic
    fun u() = readerStatus

    /** The value under [tag] among the BER-TLV items of [data] (lengths of one byte, or 81/82 and one or two). */
    @JvmStatic
    fun n(tag: ByteArray, data: ByteArray): ByteArray {
        var i = 0
        while (i < data.size) {
            val found = data.copyOfRange(i, i + tag.size).contentEquals(tag)
            i += tag.size
            var length = data[i++].toInt() and 0xFF
            if (length > 0x80) length = (1..length - 0x80).fold(0) { v, _ -> (v shl 8) or (data[i++].toInt() and 0xFF) }
            if (found) return data.copyOfRange(i, i + length)
            i += length
        }
        throw NoSuchElementException("no TLV item")
    }

    /**
     * Keeps [operation] as "deeplink-operation" until the bank app comes back: its JSON, AES/CBC under the session
     * key with the first 16 bytes of SHA-256(SHA-256(key)) as IV, in Base64, as the main screen reads it back.
     */
    @JvmStatic
    fun G(operation: Any) {
        val key = CardCipher.key!!
        val iv = MessageDigest.getInstance("SHA-256", "SC").run { digest(digest(key)) }.copyOf(16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val stored = Base64Helper.encode(cipher.doFinal(Gson().toJson(operation).toByteArray()))
        App.getContext().getSharedPreferences("settings", 0).edit().putString("deeplink-operation", stored).commit()
    }
}
