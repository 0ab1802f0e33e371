/*
 * Checks that CardUtils.hash gives a fixed uppercase hex digest for a fixed message under
 * CardCipher.key, and a different one once that shared key changes.
 */
package util

import card.mifare.CardCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CardUtilsTest {

    @Test
    fun signatureIsHmacSha256UnderTheSessionKey() {
        CardCipher.key = "key".toByteArray()
        val signature = CardUtils.hash("The quick brown fox jumps over the lazy dog")
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8", signature)

        CardCipher.key = "other key".toByteArray()
        assertNotEquals(signature, CardUtils.hash("The quick brown fox jumps over the lazy dog"))
    }
}
