/*
 * Gathers per-sector data of a tapped card through its MifareCardManager: loadSectorOptions reads
 * sectors into manager.sectorData, and loadSectorStates asks the server about those images, so
 * states cover only sectors already read.
 */
package app.repository

import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState
import ru.cyvezo.transport.api.models.card.CardSyncItem

/** Writes the sector's paid operation onto the card. */
suspend fun syncSectorBlock(manager: MifareCardManager, sector: Int): CardSyncItem = manager.updateSector(sector)

/** Reads each sector the manager has a key for, keeps its image in sectorData, and asks the server for its options. */
suspend fun loadSectorOptions(sectors: List<Int>, manager: MifareCardManager): Map<Int, CardOptions> {
    val options = HashMap<Int, CardOptions>()
    for (sector in sectors) {
        // A sector without a key is skipped.
        val key = manager.getSectorKey(manager.cardId, manager.uid, sector) ?: continue
        // A failed read skips the sector and leaves any earlier image in sectorData.
        val image = manager.mifareWorker.readSector(sector, key) ?: continue
        // The image is kept even when the server returns no options for it.
        manager.sectorData[sector] = image
        // Sectors without options are absent from the result, not mapped to null.
        manager.fetchSectorOptions(manager.uid, image, manager.cardId, sector)?.let { options[sector] = it }
    }
    return options
}

/** The state of each sector read so far. */
suspend fun loadSectorStates(manager: MifareCardManager): Map<Int, CardState> =
    HashMap(manager.sectorData).mapNotNull { (sector, image) ->
        manager.fetchSectorState(manager.uid, image, manager.cardId, sector)?.let { sector to it }
    }.toMap()
