/*
 * Converts between bytes and uppercase, two-digit hex text.
 */
package card.mifare

fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

fun String.fromHex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
