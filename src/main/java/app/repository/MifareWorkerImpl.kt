/*
 * Reads sectors and conditionally rewrites them on one MIFARE Classic card held in the shared
 * MifareSession; writes happen only after the card is found unchanged.
 */
package app.repository

import android.nfc.Tag
import card.mifare.MifareSession
import java.io.IOException

/** MifareWorker on the tag of the intent that brought the card. */
class MifareWorkerImpl(tag: Tag) : MifareWorker {
    init {
        // The session is shared, so the most recently built worker decides its tag.
        MifareSession.tag = tag
    }

    /**
     * The qualified name calls the package function, not this method.
     */
    override fun readSector(sector: Int, key: ByteArray) = app.repository.readSector(sector, key)

    /** Writes the data blocks that differ, if the card still holds the old image; the sector trailer is kept. */
    override fun updateSectorImage(sector: Int, key: ByteArray, oldImage: ByteArray, newImage: ByteArray): Boolean {
        val current = readSector(sector, key) ?: return false
        // Sixteen bytes per block: a 64-byte image is 4 blocks, the last being the trailer.
        val blocks = current.size / 16
        // Any data block differing from oldImage aborts before writing, so a card changed since
        // that read is left alone.
        if (!(0 until blocks - 1).all { b -> current.copyOfRange(b * 16, b * 16 + 16).contentEquals(oldImage.copyOfRange(b * 16, b * 16 + 16)) }) return false
        // Throws if the session holds no MifareClassic.
        val mifare = MifareSession.mifareClassic!!
        // Absolute index of the sector's first block, e.g. 8 for sector 2 on a 1K card.
        val first = mifare.sectorToBlock(sector)
        return try {
            for (b in 0 until blocks - 1) {
                val block = newImage.copyOfRange(b * 16, b * 16 + 16)
                // Blocks already equal to the new image are not written.
                if (!block.contentEquals(current.copyOfRange(b * 16, b * 16 + 16))) mifare.writeBlock(first + b, block)
            }
            true
        } catch (e: IOException) {
            false
        }
    }
}
