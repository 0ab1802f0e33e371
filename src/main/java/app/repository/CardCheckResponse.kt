/*
 * Declares the suspend calls on a tapped card: a sector sync yields its sync item, a check yields
 * one result per sector number, and an operation is created for a sector with an optional invoice.
 */
package app.repository

import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardSyncItem

/** A tapped card: check its sectors, write a paid operation, create a purchase. */
interface CardCheckResponse {
    suspend fun syncSector(sector: Int): CardSyncItem

    suspend fun checkCard(): HashMap<Int, CardCheckResult>

    suspend fun createOperation(sector: Int, variety: Int, type: Int, units: Int, category: Int, sum: Int, invoice: String?): CardCreatedOperation
}
