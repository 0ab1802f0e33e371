/*
 * Returns a fresh 22-byte array on each call, filled from one shared SecureRandom.
 */
package security

import java.security.SecureRandom

/** The card's random for each reader challenge (PR). */
object SecureRandomSource {
    private val random = SecureRandom()

    fun bytes() = ByteArray(22).also(random::nextBytes)
}
