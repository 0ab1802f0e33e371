/*
 * Works as a suspend function of the caller's scope. It marks the model busy, reads and checks the
 * card, and derives one operation entry per sector from the sync result, the options and operation
 * lookups. It then posts user cards, sector operations and check results, in that order. A failure
 * at any step goes to handleError, which turns the listed API codes into the error status.
 */
package app.ui

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import errors.ApiException
import helpers.AppHelpers
import kotlinx.coroutines.CoroutineScope
import prefs.UserPrefs
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Suspend block that reads the card from the intent, checks it, builds per-sector operation info
 * and publishes the results to the model.
 */
class NfcCardProcessingCoroutine(private val model: CardNfcFragmentViewModel, private val intent: Intent): suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // These LiveData values are set directly, so this must run on the main thread.
        model.status.value = model.statusReading
        model.completed.value = false
        model.isProcessing = true

        try {
            // A failed read goes straight to handleError and leaves the previous card and results
            // in the model.
            val card = model.repositories.cardReader().read(intent)
            model.card.value = card
            val results = card.check()
            for ((sector, value) in results) {
                // Images are loaded for every synced sector that has one, before any operation
                // lookup.
                value.syncResult?.apply {
                    if (imagePresence) {
                        model.repositories.imageRepository().loadImage(sector, number)
                    }
                }
            }

            // Collects the pending operation of each sector
            val operations = HashMap<Int, SectorOperationInfo>()
            for ((sector, value) in results) {
                // Each sector starts with no status, and only the branches below that assign one
                // produce an entry.
                var status: Int? = null
                var operationId: Int? = null
                var type: Int? = null
                val syncResult = value.syncResult
                if (syncResult == null) {
                    val syncError = value.syncError
                    // Sync errors 9 and 10 become the sector status directly, with no operation
                    // lookup.
                    if (syncError == 9 || syncError == 10) {
                        status = value.syncError
                        operationId = value.options?.activeOperation?.id
                    } else if (value.options?.sync == 1) {
                        operationId = value.options?.activeOperation?.id
                        status = 18
                        // Only positive ids are looked up; a failed lookup leaves type null but
                        // status stays 18.
                        if (operationId != null && operationId > 0) {
                            type = try {
                                model.repositories.operationRepository()
                                    .getOperation(value.options!!.activeOperation!!.id).type
                            } catch (e: Exception) {
                                null
                            }
                        }
                    } else if (value.options?.sync == 0 && value.options?.activeOperation != null) {
                        operationId = value.options?.activeOperation?.id
                        if (operationId != null && operationId > 0) {
                            try {
                                val operation = model.repositories.operationRepository()
                                    .getOperation(value.options!!.activeOperation!!.id)
                                type = operation.type
                                // Only stored statuses 2 and 3 are kept; any other value, or a
                                // failed lookup, gives 17.
                                status = if (operation.status != 2 && operation.status != 3) 17 else operation.status
                            } catch (e: Exception) {
                                type = null
                                status = 17
                            }
                        } else {
                            // A missing or non-positive id gives 17 with no lookup and a null
                            // type.
                            status = 17
                        }
                    }
                } else if (syncResult.imagePresence) {
                    status = 1
                    operationId = value.syncOperation
                    model.repositories.imageRepository().loadImage(sector, value.syncResult!!.number)
                }
                // Sectors with no status are left out, so the map may be empty.
                if (status != null) {
                    operations[sector] = SectorOperationInfo(status, operationId, type)
                }
            }

            // Signed-out and demo users skip the load, so userCards keeps its previous value.
            if (UserPrefs.isLoggedIn() && !UserPrefs.isDemoMode()) {
                // A failed load shows an empty list instead of aborting the card processing.
                model.userCards.value = try {
                    model.repositories.userCardsRepository().load()
                } catch (e: Exception) {
                    emptyList()
                }
            }
            (model.sectorOperations as MutableLiveData<Map<Int, SectorOperationInfo>>).value = operations
            // Posted last, so observers of the results find the sector operations already set.
            model.checkResults.value = results

        } catch (e: Exception) {
            // The handler runs in this same coroutine, so the delay below still follows.
            handleError(e, scope)
        }

        // Runs on both the success and error paths; isProcessing stays true until the delay ends.
        delay(1500L)
        model.isProcessing = false
    }

    /**
     * Listed API codes set errorCode and the error status and return; any other exception sets
     * status 0.
     */
    private fun handleError(e: Exception, scope: CoroutineScope) {
        // For example, an ApiException with code -5 ends like any other exception: status 0 and a
        // posted error event.
        if (e is ApiException) {
            val code = e.code
            if (code == -21
                || code == -22 || code == -20
                || code == -23 || code == 1) {

                model.errorCode.value = code
                model.status.value = model.statusError

                // Of the listed codes only -23 also posts an error event; the others are reported
                // through errorCode and the status alone.
                if (code == -23) {
                    AppHelpers.postError(e, false, model.errorEvent)
                }

                try {
                    // Code -22 also clears the stored count; failures here are ignored so the
                    // error state is still kept.
                    if (e.code == -22) {
                        // Clears the stored count of successful writes
                        val editor = App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE).edit()
                        editor.remove("success-writing-count")
                        // commit() writes synchronously, so the key is removed from storage before
                        // the flag below is cleared.
                        editor.commit()
                        helpers.AppHelpers.writeCounted = false
                    }

                } catch (ignored: Exception) {}

                return
            }
        }

        // Status 0 is set even after cancellation; only the event is held back.
        model.status.value = 0
        // Nothing is reported once the coroutine has been cancelled.
        if (scope.coroutineContext.isActive) {
            AppHelpers.postError(e, false, model.errorEvent)
        }
    }
}
