/*
 * Runs one check pass for a single card id against a VirtualCardViewModel, then resets that model.
 * It registers the card with App, waits on the model, loads the profile and checks the card, and
 * loads card images. It then builds a per-id SectorOperationInfo map, optionally fetches payment
 * methods, and publishes the results. On failure it posts an error, filtered by ApiException code
 * and scope activity. Both paths end by unregistering the card under a lock on App, clearing the
 * model's published values and flags, refreshing cards and calling App.onCardProcessed.
 */
package app.ui

import android.content.Context
import errors.ApiException
import errors.ErrorResult
import card.mifare.FeatureFlags
import helpers.AppHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.fragment.VirtualCardViewModel

class CardProcessingCoroutine(
    private val model: VirtualCardViewModel,
    private val cardId: String,
    private val context: Context
) {

    /**
     * The scope is only read in the error path, to decide whether a generic failure is posted.
     */
    suspend fun run(scope: CoroutineScope) {
        try {
            model.isPaymethodsLoading.value = true
            model.isPending = true

            // The card is registered before awaitIdle, and it is removed again only in the shared
            // cleanup below.
            App.addProcessingCard(cardId)

            model.awaitIdle()

            model.isAttaching = true

            val profile = model.cardRepository.profiles().getProfile()

            model.profileState.value = profile

            val results = profile.checkCard(cardId)

            // The first pass loads images for every result whose syncResult has imagePresence set.
            for ((id, cardItem) in results) {
                val currentVal = cardItem.syncResult
                if (currentVal != null && currentVal.imagePresence) {
                    model.cardRepository.cardImages().load(
                        id,
                        currentVal.number
                    )
                }
            }

            // Ids whose status stays null get no entry, so the map can hold fewer ids than
            // results.
            val infoMap = HashMap<Int, SectorOperationInfo>()

            for ((id, cardItem) in results) {
                var status: Int? = null
                var opId: Int? = null
                var type: Int? = null

                // Without a syncResult, syncError 9 or 10 is copied as the status. Otherwise,
                // options.sync of 1 gives status 18, and sync of 0 uses the active operation.
                if (cardItem.syncResult == null) {
                    if (cardItem.syncError == 9 || cardItem.syncError == 10) {
                        status = cardItem.syncError
                        opId = cardItem.options?.activeOperation?.id
                    } else if (cardItem.options != null && cardItem.options?.sync == 1) {
                        status = 18
                        opId = cardItem.options?.activeOperation?.id
                        if (opId != null && opId > 0) {
                            // a failed lookup keeps the status without the operation type
                            try {
                                type = model.cardRepository.operations().getOperation(opId).type
                            } catch (e: Exception) {
                                type = null
                            }
                        }
                    } else if (cardItem.options != null && cardItem.options?.sync == 0) {
                        // For example, with opId 5 and an operation whose status is 4, the result
                        // is status 17 with that operation's type. Status 2 or 3 would be kept as
                        // is. A failed lookup or an opId of 0 or less also gives 17. With no
                        // active operation, no status is set.
                        val activeOp = cardItem.options?.activeOperation
                        if (activeOp != null) {
                            opId = activeOp.id
                            if (opId > 0) {
                                try {
                                    val operation =
                                        model.cardRepository.operations().getOperation(opId)
                                    type = operation.type
                                    status = if (operation.status == 2 || operation.status == 3) {
                                        operation.status
                                    } else {
                                        17
                                    }
                                } catch (e: Exception) {
                                    type = null
                                    status = 17
                                }
                            } else {
                                status = 17
                            }
                        }
                    }
                } else {
                    // With a syncResult but no image, the status stays null and the id is left out
                    // of the map.
                    if (cardItem.syncResult?.imagePresence == true) {
                        status = 1
                        opId = cardItem.syncOperation
                        model.cardRepository.cardImages().load(id, cardItem.syncResult!!.number)
                    }
                }

                if (status != null) {
                    infoMap[id] = SectorOperationInfo(
                        status,
                        opId,
                        type
                    )
                }
            }

            // Methods are fetched only when all three flags allow it, and a fetch failure
            // publishes an empty list instead of aborting the check.
            if (FeatureFlags.isPaymentsEnabled() && !FeatureFlags.isPaymentsBlocked() && !FeatureFlags.isPaymentsHidden()) {
                val methods = try {
                    model.cardRepository.paymethods().getPaymethods()
                } catch (e: Exception) {
                    emptyList()
                }
                model.paymethods.value = methods
            }

            model.sectorInfos.value = infoMap
            model.checkResults.value = results

        } catch (e: Exception) {
            // Nothing is reported once isPending is false. Code -21 is replaced with an
            // ApiException(500). The other listed codes are posted as they are.
            model.isPaymethodsLoading.value = false
            if (model.isPending) {
                // these server codes are reported even when the scope is no longer active
                if (e is ApiException &&
                    (e.code == -21 || e.code == -22 || e.code == -20 || e.code == -23 || e.code == 1)
                ) {
                    if (e.code == -21) {
                        model.errorMessage.value = ErrorResult(
                            ApiException(500),
                            false
                        )
                    } else {
                        AppHelpers.postError(e, false, model.errorMessage)
                    }
                } else if (scope.coroutineContext.isActive) {
                    AppHelpers.postError(e, false, model.errorMessage)
                }
            }
        }

        // Failures while removing the card are ignored, so the cleanup below always runs.
        synchronized(App) {
            try {
                App.processingCards.remove(cardId)
            } catch (e: Exception) {
            }
        }

        // This runs after both the success and the failure path, so every value published above is
        // set back to null here.
        model.isPending = false
        model.errorMessage.value = null
        model.checkResults.value = null
        model.sectorInfos.value = null
        model.paymethods.value = null

        model.profileState.value = null
        model.isPaymethodsLoading.value = false
        model.isAttaching = false

        model.refreshAllCards(true)

        // A failure in initShortcuts or getCardVisualInfo still reaches App.onCardProcessed. A
        // failure there is ignored.
        try {
            try {
                model.initShortcuts()
                model.cardRepository.cards().getCardVisualInfo(cardId)
            } catch (ex: Exception) {
            }
            App.onCardProcessed()
        } catch (ex: Exception) {
        }
    }
}
