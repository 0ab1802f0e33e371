/*
 * Declares keyed sector access: a read may yield null, an update reports success.
 */
package app.repository

/** Reads and writes the sectors of the tapped MIFARE Classic card. */
interface MifareWorker {
    fun readSector(sector: Int, key: ByteArray): ByteArray?

    fun updateSectorImage(sector: Int, key: ByteArray, oldImage: ByteArray, newImage: ByteArray): Boolean
}
