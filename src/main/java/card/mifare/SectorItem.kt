/*
 * Wraps one card sector number read from the region's switches.
 */
package card.mifare

data class SectorItem(val sector: Int)
