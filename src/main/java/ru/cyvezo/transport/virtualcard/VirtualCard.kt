/*
 * Models a stored virtual card as the file images a reader reads from it, together with the
 * server's number, profile, expiry and token.
 */
package ru.cyvezo.transport.virtualcard

/**
 * The card a reader sees: the MF's FCI (3F00, holding the VUID), the image records (5F01), the IDF (5F02) and the
 * VRF (5F03). Number and profile are as the server issued the card.
 */
data class VirtualCard(
    val vid: String,
    val number: String?,
    val profile: Int?,
    val expDate: String?,
    val file3F00: BinaryFile,
    val file5F01: LinearRecordFile?,
    val file5F02: BinaryFile?,
    val file5F03: BinaryFile?,
    val token: String?,
    val type: Int
)

/**
 * Because these are data classes over arrays, equals in BinaryFile and LinearRecordFile compares
 * the arrays by reference, not by content.
 */
data class BinaryFile(val data: ByteArray)

data class LinearRecordFile(val records: List<ByteArray>)

data class VirtualCardVisualInfo(val name: String, val color: Int)

data class VirtualCardShortcutInfo(val vid: String, val number: String, val color: Int, val name: String, val defaultColor: String?)

enum class VirtualCardExpDateStatus { EXPIRED, LIMITED, NO_LIMIT }
