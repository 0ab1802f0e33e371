/*
 * Reads one MIFARE Classic sector from the tag held by MifareSession and returns its raw bytes, or
 * null if the session is not connected, the key fails, or a block cannot be read. Each block is
 * copied at its offset into one image. A failed block read is retried after re-authenticating, and
 * losing the tag raises TagLostException. A non-null result resets the reader status in
 * CardHelpers.
 */
package app.repository

import android.nfc.TagLostException
import android.nfc.tech.MifareClassic
import card.mifare.AppLogger
import card.mifare.Base64Helper
import card.mifare.MifareSession
import java.io.IOException

@Throws(TagLostException::class)
fun readSector(sector: Int, key: ByteArray): ByteArray? {
    AppLogger.log("CHECK_CARD_MIFARE", "readSector 1", false)
    // The session is initialised on every call, before the connection check and sector
    // authentication.
    MifareSession.initMifare()
    AppLogger.log("CHECK_CARD_MIFARE", "readSector 2", false)
    val result = if (MifareSession.checkConnection()) {
        AppLogger.log("CHECK_CARD_MIFARE", "readSector 3", false)
        if (MifareSession.authenticateSector(sector, key)) {
            val firstBlock: Int = MifareSession.mifareClassic!!.sectorToBlock(sector)
            // On a 4K card, sectors 32 to 39 have 16 blocks each; for example sector 32 gives a
            // 256-byte image and sector 5 a 64-byte one.
            val blockCount: Int = if (MifareSession.mifareClassic!!.size == MifareClassic.SIZE_4K && sector > 31) 16 else 4
            var finalImage: ByteArray? = ByteArray(blockCount * 16)

            var i = firstBlock
            var failedReads = 0
            // boxCount is the exclusive end; for sector 1 it is 4 plus 4, so blocks 4 to 7 are
            // read.
            val boxCount = blockCount + firstBlock
            imageRead@
            while (i < boxCount) {
                try {
                    var blockBytes = MifareSession.mifareClassic!!.readBlock(i)
                    AppLogger.log("readSector", "BLOCK $i SIZE ${blockBytes.size} | ${Base64Helper.encode(blockBytes)}", false)
                    when {
                        // A short block goes to the IOException path and is retried; a longer one
                        // is cut to 16 bytes.
                        blockBytes.size < 16 -> throw IOException()
                        blockBytes.size > 16 -> blockBytes = blockBytes.copyOf(16)
                    }
                    System.arraycopy(blockBytes, 0, finalImage!!, (i - firstBlock) * 16, blockBytes.size)
                    // The count is reset after each good block, so every block gets its own five
                    // retries.
                    failedReads = 0
                    ++i
                } catch (e: TagLostException) {
                    AppLogger.log("readSector", "TagLostException", false)
                    // TagLostException extends IOException, so it is caught first and rethrown;
                    // without this it would be retried as a read error.
                    throw e
                } catch (e: IOException) {
                    AppLogger.log("readSector", "Could not read block", false)
                    if (!MifareSession.checkConnection()) {
                        AppLogger.log("readSector", "Tag removed during readSector(...)", false)
                        throw TagLostException("Tag removed during readSector(...)")
                    }
                    // Retry the same block after re-authenticating, up to 5 times
                    if (failedReads >= 5 || !MifareSession.authenticateSector(sector, key)) {
                        // A null image makes the whole call return null, so a partly read sector
                        // is never returned.
                        finalImage = null
                        break@imageRead
                    }
                    ++failedReads
                }
            }
            try {
                // When finalImage is null the !! throws, and the catch below just skips the log.
                AppLogger.log("IMAGE$sector: ", Base64Helper.encode(finalImage!!))
            } catch (ignored: Exception) {
            }
            finalImage
        } else null
    } else null
    AppLogger.log("CHECK_CARD_MIFARE", "readSector 4", false)
    AppLogger.log("CHECK_CARD_MIFARE", "readSector 5", false)
    // Only a sector read in full updates the reader status and clears the failure count in
    // CardHelpers.
    if (result != null) {
        helpers.CardHelpers.setReaderStatus(1)
        helpers.CardHelpers.failedReads = 0
    }
    return result
}
