/*
 * Asks the card service which of the given guids lack fields, fetches each of those fields
 * concurrently in ioScope, and saves the non-null results as PCardInfoField label and name pairs.
 */
package app.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.cyvezo.transport.virtualcard.PCardInfoField

suspend fun checkCardFields(virtualCipurseCardManager: VirtualCipurseCardManager, guids: List<String>, ioScope: CoroutineScope) {
    try {
        val updateList = virtualCipurseCardManager.cardService.checkMissingFields(guids)

        val deferred = updateList.map {
            ioScope.async { virtualCipurseCardManager.fetchField(it) }
        }

        // awaitAll rethrows the first failed fetch, so the catch below skips updateFields and
        // nothing is saved, while a null from fetchField just drops that one field.
        val items = deferred.awaitAll().filterNotNull().map { PCardInfoField(it.label, it.name) }

        virtualCipurseCardManager.cardService.updateFields(items)
    } catch (ignored: Exception) {}
}
