/*
 * Reads and syncs sectors of a MIFARE card against a server through CardApi, using MifareWorker
 * for card I/O and ImageCache for pending sector images. checkCard drives the flow: it loads
 * options for the configured sectors, runs updateSector on sectors whose sync flag is 1 when sync
 * is enabled, reloads their options, then joins them with per-sector states into results.
 * sectorKeys and sectorData are shared per-manager caches, and createOperation needs sectorData to
 * hold the sector or it fails with code -1. Cached images are matched to card data by comparing
 * bytes 43 to 47 of the sector data.
 */
package app.repository

import android.content.Intent
import errors.ApiException
import card.helpers.CardApi
import card.mifare.AppConfig
import card.mifare.AppLogger
import card.mifare.Base64Helper
import card.mifare.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.card.CardActiveOperationItem
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState
import ru.cyvezo.transport.api.models.card.CardSyncItem
import ru.cyvezo.transport.api.models.card.CardUpdateItem
import ru.cyvezo.transport.cache.ImageCache
import kotlin.math.absoluteValue

class MifareCardManager(val cardHelper: CardApi, internal val mifareWorker: MifareWorker, mIntent: Intent, val cardId: Int, val uid: ByteArray) : CardCheckResponse {

    /**
     * Keys are cached per sector by getSectorKey, so each sector's key is fetched from the server
     * at most once per manager.
     */
    val sectorKeys: HashMap<Int, ByteArray> = hashMapOf()
    /**
     * Raw sector bytes keyed by sector number; createOperation and createCardOperation refuse any
     * sector without an entry here.
     */
    val sectorData: HashMap<Int, ByteArray> = hashMapOf()

    /**
     * Runs syncSectorBlock with this manager on the IO dispatcher.
     */
    override suspend fun syncSector(sector: Int) = withContext(Dispatchers.IO) {
        syncSectorBlock(this@MifareCardManager, sector)
    }

    override suspend fun checkCard(): HashMap<Int, CardCheckResult> = withContext(Dispatchers.IO) {
        // Cleared first so that createOperation cannot use data left over from an earlier check.
        sectorData.clear()
        val sectorItems = FeatureFlags.getSectorItems()
        val sectors = sectorItems.map { it.sector }
        val sectorOptions = coroutineScope {
            loadSectorOptions(sectors, this@MifareCardManager)
        }
        val result = HashMap<Int, CardCheckResult>()
        val finalOptions = HashMap<Int, CardOptions>()
        val finalUpdates = HashMap<Int, CardSyncItem>()
        val finalOperations = HashMap<Int, Int>()
        val finalOperationStatus = HashMap<Int, Int>()

        // A sector with sync == 1 records the server's active operation id (0 if none). If sync is
        // disabled, such a sector gets no final options entry at all, while sectors without sync
        // keep the options loaded above.
        sectorOptions.forEach { sectorOption ->
            if (sectorOption.value.sync == 1) {
                AppLogger.Logger.log("CHECK_CARD_MIFARE", "sector ${sectorOption.key} | SYNC AVAILABLE")

                finalOperations[sectorOption.key] = sectorOption.value.activeOperation?.id ?: 0

                if (FeatureFlags.isSyncEnabled()) {
                    AppLogger.Logger.log("CHECK_CARD_MIFARE",  "SYNC ENABLE")
                    try {
                        // Removed before updateSector, which stores fresh data only after a
                        // successful read, so a failed read leaves no stale entry.
                        sectorData.remove(sectorOption.key)
                        val update = updateSector(sectorOption.key)
                        // -1 marks that the server gave no image, so nothing was written to the
                        // card.
                        if (!update.imagePresence) {
                            finalOperations[sectorOption.key] = -1
                        }
                        finalUpdates[sectorOption.key] = update
                    } catch (e: Exception) {
                        // The listed ApiException codes become the sector's operation status and
                        // the check continues. Any other error aborts the whole check.
                        when (e) {
                            is ApiException -> when (e.code) {
                                9, 10, 500, 503, 1,
                                8 -> {
                                    finalOperationStatus[sectorOption.key] = e.code
                                }
                                else -> {
                                    throw e
                                }
                            }
                            else -> throw e
                        }
                    }

                    // Options are reloaded after the sync attempt so the result reflects the card
                    // after writing; if the reload has no entry, the sector gets no options.
                    finalOptions.remove(sectorOption.key)
                    val updatedOption = coroutineScope {
                        loadSectorOptions(listOf(sectorOption.key), this@MifareCardManager)
                    }

                    updatedOption[sectorOption.key]?.let { finalOptions[sectorOption.key] = it }
                }
            } else {
                AppLogger.Logger.log("CHECK_CARD_MIFARE", "sector ${sectorOption.key} | SYNC NOT AVAILABLE")
                finalOptions[sectorOption.key] = sectorOption.value
            }

        }

        // Only sectors returned by loadSectorStates appear in the result, so a sector with options
        // but no state is dropped.
        val sectorStates = coroutineScope {
            loadSectorStates(this@MifareCardManager)
        }
        sectorStates.forEach { sectorState ->
            result[sectorState.key] = CardCheckResult(sectorState.value, finalOptions[sectorState.key], finalUpdates[sectorState.key], finalOperations[sectorState.key], finalOperationStatus[sectorState.key])
        }

        // -21 signals that no sector state was loaded.
        if (result.isEmpty() ) throw ApiException(-21)
        return@withContext result
    }

    override suspend fun createOperation(sector: Int, variety: Int, type: Int, units: Int, category: Int, sum: Int, invoice: String?): CardCreatedOperation = withContext(Dispatchers.IO) {
        if (sectorData[sector] == null) {
            AppLogger.Logger.log("CreateOperation", "0")
            throw ApiException(-1)
        } else {
            AppLogger.Logger.log("CreateOperation", "1")
        }

        // A value above Int.MIN_VALUE is treated as a cached operation. If its old or new image
        // matches bytes 43 to 47 of the card, the operation is still pending and a new purchase is
        // refused with code 1. Otherwise the entry is stale and is removed.
        val operationID = ImageCache.getOperationID(AppConfig.userId, uid, sector)
        if (operationID > Int.MIN_VALUE) {
            val sData = sectorData[sector]!!.copyOfRange(43, 48)

            if ((ImageCache.getOImage(operationID).copyOfRange(43, 48).contentEquals(sData) ||
                        ImageCache.getNImage(operationID).copyOfRange(43, 48).contentEquals(sData))) {
                throw ApiException(1)
            } else {
                ImageCache.remove(operationID, AppConfig.userId, uid, ImageCache.getCardNumber(operationID))
            }
        }

        return@withContext createCardOperation(sector, variety, type, units, category, sum, invoice)
    }

    /**
     * A null invoice is sent as an empty string. Any nonzero status becomes an ApiException with
     * that code, and a reply without a created operation becomes -1.
     */
    private suspend fun createCardOperation(sector: Int, variety: Int, type: Int, units: Int, category: Int, sum: Int, invoice: String?): CardCreatedOperation {
        if (sectorData[sector] == null) throw ApiException(-1)

        val response = cardHelper.purchaseCardSecure(uid, sectorData[sector]!!, cardId, sector, variety, type, units, category, sum, invoice ?: "")

        if (response.status != 0) throw ApiException(response.status)

        return response.data?.createdOperation ?: throw ApiException(-1)
    }

    /**
     * Status 7 is accepted like 0. A reply without a key, or with a key for another sector,
     * returns null and caches nothing.
     */
    internal suspend fun getSectorKey(cardId: Int, cardUid: ByteArray, sector: Int): ByteArray? {
        sectorKeys[sector]?.let { return it }

        val response = cardHelper.getCardKeys(cardId, cardUid, sector)
        if (response.status != 0 && response.status != 7) throw ApiException(response.status)

        val key = response.data?.cardKey?.key
        val respSector = response.data?.cardKey?.sector
        if (key == null || respSector != sector) return null

        sectorKeys[sector] = key
        return key
    }

    /**
     * When a cached operation's old or new image matches the card, options are built locally with
     * sync 1 and the cached old image as data, and an active operation only for non-negative ids.
     * Otherwise any stale entry is removed and the server is asked, where statuses other than 0
     * and 7 give null.
     */
    internal suspend fun fetchSectorOptions(cardUid: ByteArray, sectorData: ByteArray, cardId: Int, sector: Int): CardOptions? {
        val operationID = ImageCache.getOperationID(AppConfig.userId, uid, sector)
        if (operationID > Int.MIN_VALUE) {
            val sData = sectorData.copyOfRange(43, 48)

            return if ((ImageCache.getOImage(operationID).copyOfRange(43, 48).contentEquals(sData) ||
                        ImageCache.getNImage(operationID).copyOfRange(43, 48).contentEquals(sData))) {
                CardOptions(1, 1, operationID.let { if (it >= 0) CardActiveOperationItem(it, null) else null }, null, sector, this.cardId, uid, ImageCache.getOImage(operationID))
            } else {
                ImageCache.remove(operationID, AppConfig.userId, uid, ImageCache.getCardNumber(operationID))
                val response = cardHelper.getCardOptions(cardUid, sectorData, cardId, sector)
                if (response.status != 0 && response.status != 7) null
                else response.data?.options?.let { CardOptions(1, it.sync, it.activeOperation, it.availableOperations, sector, this.cardId, uid, sectorData) }
                    ?: null
            }
        } else {
            val response = cardHelper.getCardOptions(cardUid, sectorData, cardId, sector)
            if (response.status != 0 && response.status != 7) return null
            else return response.data?.options?.let { CardOptions(1, it.sync, it.activeOperation, it.availableOperations, sector, this.cardId, uid, sectorData) }
                ?: null
        }
    }

    /**
     * Statuses other than 0 and 7, or a reply without a state, give null rather than an exception.
     */
    internal suspend fun fetchSectorState(cardUid: ByteArray, sectorData: ByteArray, cardId: Int, sector: Int): CardState? {
        val response = cardHelper.getCardStateSecure(cardUid, sectorData, cardId, sector)
        if (response.status != 0 && response.status != 7) return null
        return response.data?.state?.let {
            CardState(sector, it.number, it.description)
        } ?: run {
            null
        }
    }

    /**
     * Reads the sector with its key, takes the target image from a matching cached operation or
     * from syncCard, writes it, and reports whether a write happened. A missing key or a failed
     * read gives -21, no server reply gives 500, and any failure while writing gives -22.
     */
    internal suspend fun updateSector(sector: Int): CardSyncItem {
        AppLogger.Logger.log("CHECK_CARD_MIFARE", "updateMifareCard sector = $sector")

        AppLogger.Logger.log("CHECK_CARD_MIFARE", "updateMifareCard sector 0")

        val sectorKey = getSectorKey(cardId, uid, sector)
        AppLogger.Logger.log("CHECK_CARD_MIFARE", "updateMifareCard sector 1")
        if (sectorKey == null) throw ApiException(-21)

        AppLogger.Logger.log("CHECK_CARD_MIFARE", "updateMifareCard sector 2")
        val sectorData = mifareWorker.readSector(sector, sectorKey)
        if (sectorData == null) {
            AppLogger.Logger.log("CHECK_CARD_MIFARE", "updateMifareCard sector 3")
            throw ApiException(-21)
        }

        // Stored before the image lookup, so createOperation can use this read even if the write
        // later fails.
        this.sectorData[sector] = sectorData
        val operationID = ImageCache.getOperationID(AppConfig.userId, uid, sector)
        // A cached operation whose old or new image matches the card is reused instead of asking the server
        val updateInfo = (if (operationID > Int.MIN_VALUE) {
            val sData = sectorData.copyOfRange(43, 48)

            if ((ImageCache.getOImage(operationID).copyOfRange(43, 48).contentEquals(sData) ||
                        ImageCache.getNImage(operationID).copyOfRange(43, 48).contentEquals(sData))) {
                CardUpdateItem(ImageCache.getOperationType(operationID), ImageCache.getCardNumber(operationID), operationID.let { if (it >= 0) it else null }, ImageCache.getNImage(operationID))
            } else {
                ImageCache.remove(operationID, AppConfig.userId, uid, ImageCache.getCardNumber(operationID))
                null
            }
        } else null) ?: run {
            val resp = getCardUpdate(uid, sectorData, cardId, sector)
            if (resp == null) throw ApiException(500)
            // The server's image is cached before writing, so a later read that matches either the
            // old or the new image reuses this entry instead of asking the server again. Without a
            // server id, the key is the negated absolute image hash: hash 12345 gives id -12345,
            // which the cache path maps back to a null id.
            resp.image?.let { image ->
                val id = resp.id ?: -image.contentHashCode().absoluteValue
                ImageCache.add(id, AppConfig.userId, uid, sector, resp.type, resp.number, sectorData, image)
            }
            resp
        }

        // With no image there is nothing to write, and the false flag makes checkCard set the
        // operation to -1.
        val image = updateInfo.image ?: return CardSyncItem(updateInfo.type, updateInfo.number, updateInfo.id, false)

        return try {
            AppLogger.Logger.log("Sync", "OLD IMAGE: ${Base64Helper.encode(sectorData)}")
            AppLogger.Logger.log("Sync", "NEW IMAGE: ${Base64Helper.encode(image)}")

            val result = mifareWorker.updateSectorImage(sector, sectorKey, sectorData, image)
            if (!result) throw ApiException(-22)
            // This rebuilds the id with the same rule used when adding, so a successful write
            // drops the pending cache entry.
            val id = updateInfo.id ?: -image.contentHashCode().absoluteValue
            ImageCache.remove(id, AppConfig.userId, uid, updateInfo.number)

            CardSyncItem(updateInfo.type, updateInfo.number, updateInfo.id, true)
        } catch (e: Exception) {
            throw ApiException(-22)
        }
    }

    /**
     * Statuses other than 0 and 7 throw. A reply without an update returns null, which
     * updateSector turns into code 500.
     */
    private suspend  fun getCardUpdate(cardUid: ByteArray, sectorData: ByteArray, cardId: Int?= null, sector: Int?= null): CardUpdateItem? {
        AppLogger.Logger.log("CHECK_CARD_MIFARE", "getCardUpdate")
        val response = cardHelper.syncCard(cardUid, sectorData, cardId, sector)
        if (response.status != 0 && response.status != 7) throw ApiException(response.status)
        return response.data?.update
    }
}
