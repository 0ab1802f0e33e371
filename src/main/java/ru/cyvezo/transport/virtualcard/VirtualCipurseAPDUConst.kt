/*
 * Holds fixed byte sequences for reader commands and replies, each parsed from hex once, when the
 * object is first used.
 */
package ru.cyvezo.transport.virtualcard

import card.mifare.fromHex

/** Command headers of the transit and access-control readers (ISO 7816-4; CLA 04 marks the secured card commands). */
object VirtualCipurseAPDUConst {
    val SELECT_SERVICE_PREFIX = "00A40400".fromHex()
    val SELECT_MF = "00A40000023F00".fromHex()
    val SELECT_FILE_PREFIX = "00A4000002".fromHex()
    val FID_ID_INFO = "2F02".fromHex()
    val READ_LF_PREFIX = "00B2".fromHex()
    val READ_BF_PREFIX = "04B0".fromHex()
    val READ_BF_PREFIX_00 = "00B0".fromHex()
    val UPDATE_LF_PREFIX = "04DC".fromHex()
    val UPDATE_BF_PREFIX = "04D6".fromHex()
    val CHALLENGE_PREFIX = "0084000016".fromHex()
    val AUTH_PREFIX = "0082000120".fromHex()
    val FINISH_PREFIX = "80E8000000".fromHex()
    val READ_IDF = "04B0820000".fromHex()
    val READ_VRF = "04B0830000".fromHex()
    val READ_IMAGE_POSTFIX = "0C00".fromHex()
    val UPDATE_IMAGE_POSTFIX = "0C1100".fromHex()
    val UPDATE_IDF_PREFIX = "04D682001100".fromHex()
}

/**
 * Two-byte status words that end a reply: 9000 is the ISO 7816 success code and 6A83 its
 * record-not-found code.
 */
object VirtualCipurseStatusWord {
    val SUCCESS = "9000".fromHex()
    val ERROR = "6F00".fromHex()
    val RECORD_NOT_FOUND = "6A83".fromHex()
}
