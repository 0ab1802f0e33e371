/*
 * SessionHelper fills the token and the key at login, and every signed call reads them.
 */
package card.mifare

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The session that the server opened at login: its token, sent as the {token} path segment, and its AES key.
 * Values are exchanged as AES/CBC/PKCS7 with the first 16 bytes of SHA-256(key) as IV.
 */
object CardCipher {
    var keyAlias: String? = null
    var key: ByteArray? = null

    /**
     * The key must be set, or this throws. The IV depends only on the key, so it stays the same on
     * every call within one session; the digest and the cipher both come from the "SC" provider.
     */
    fun decrypt(data: ByteArray): ByteArray {
        val key = key!!
        val iv = MessageDigest.getInstance("SHA-256", "SC").digest(key).copyOf(16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
