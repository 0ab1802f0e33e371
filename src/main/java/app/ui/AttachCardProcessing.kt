/*
 * Reads a card through the reader opened from the Intent, builds one check result per sector,
 * derives a status for each sector and publishes both through the view model's data holders.
 * invoke first marks the model as processing. It then builds the sector map in one of two ways:
 * the reader's own checkAll, or a composition of the repository's options, per-sector syncs and
 * states for the card number. It hands the map to processSectors and sends any failure to
 * handleFailure. Whatever happened, the processing flag is cleared 1.5 seconds later.
 */
package app.ui

import android.content.Context
import android.content.Intent
import card.mifare.FeatureFlags
import errors.ApiException
import errors.ErrorResult
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardSyncItem
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.HashMap

class AttachCardProcessing(
    private val model: AttachCardFragmentViewModel,
    private val intent: Intent,
    private val number: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        AttachCardFragmentViewModel.statusData(model).setValue(AttachCardFragmentViewModel.processingStatus(model))
        AttachCardFragmentViewModel.setProcessing(model, true)

        try {
            val reader = AttachCardFragmentViewModel.repositories(model).cardRepository().connect(intent)
            AttachCardFragmentViewModel.readerData(model).setValue(reader)
            try {
                val sectorMap: HashMap<Int, CardCheckResult>
                // With reader checks on, checkAll supplies the whole map, and only sectors whose
                // sync result reports an image have that image loaded.
                if (FeatureFlags.readerCheckEnabled()) {
                    sectorMap = reader.checkAll()
                    for (entry in sectorMap.entries) {
                        val syncResult = entry.value.syncResult
                        if (syncResult != null && syncResult.imagePresence) {
                            val cardNumber = entry.value.syncResult!!.number
                            AttachCardFragmentViewModel.repositories(model)
                                .imageRepository()
                                .loadImage(entry.key, cardNumber)
                        }
                    }
                } else {
                    // Only sectors whose options have sync equal to 1 get an operationIds entry,
                    // holding the active operation id or 0 when there is none. The sync attempt
                    // can then still be skipped by either feature test below.
                    var options = AttachCardFragmentViewModel.repositories(model).cardRepository().getOptions(number)
                    val syncItems = HashMap<Int, CardSyncItem>()
                    val operationIds = HashMap<Int, Int>()
                    val syncErrors = HashMap<Int, Int>()
                    for (entry in options.entries) {
                        if (entry.value.sync != 1) continue
                        operationIds[entry.key] = entry.value.activeOperation?.id ?: 0
                        if (!FeatureFlags.syncEnabled()) continue
                        // The reader-check test repeats the one that chose this branch, so here
                        // syncing normally depends on readerStatus being 2.
                        if (!FeatureFlags.readerCheckEnabled() && helpers.CardHelpers.readerStatus() != 2) continue
                        try {
                            val item = reader.sync(entry.key)
                            syncItems[entry.key] = item
                            if (!item.imagePresence) {
                                // -1 marks a sector that synced but reports no image; a synced
                                // sector with an image keeps its active operation id.
                                operationIds[entry.key] = -1
                            }
                        } catch (e: Exception) {
                            // These codes are stored per sector instead of aborting the whole check
                            if (e !is ApiException || (e.code != 9 && e.code != 10 && e.code != 500 &&
                                        e.code != 503 && e.code != 1 && e.code != 8)
                            ) {
                                // Any other failure leaves the loop at once and goes to the outer
                                // catch, so handleFailure reports it.
                                throw e
                            }
                            // The sector's code is kept and the loop moves on, so one failing
                            // sector does not stop the others.
                            syncErrors[entry.key] = e.code
                        }
                    }

                    // Options are read again after syncing
                    options = AttachCardFragmentViewModel.repositories(model).cardRepository().getOptions(number)
                    // The states decide which sectors appear. If states has sector 3 and options
                    // have sectors 3 and 4, only sector 3 gets a result, and lookups missing from
                    // the other maps pass null.
                    val states = AttachCardFragmentViewModel.repositories(model).cardRepository().getStates(number)
                    sectorMap = HashMap()
                    for (entry in states.entries) {
                        sectorMap[entry.key] = CardCheckResult(
                            entry.value,
                            options[entry.key],
                            syncItems[entry.key],
                            operationIds[entry.key],
                            syncErrors[entry.key],
                        )
                    }
                }
                processSectors(sectorMap)
            } catch (e: Exception) {
                // Codes 1 and 7 end processing without reporting an error
                if (e !is ApiException || (e.code != 1 && e.code != 7)) {
                    throw e
                }
            }
        } catch (e: Exception) {
            // Connection failures also land here, including code 1 from connect, which only the
            // inner catch would have swallowed.
            handleFailure(e, scope)
        }

        // The processing flag stays set for 1.5 seconds after every path.
        delay(1500L)
        AttachCardFragmentViewModel.setProcessing(model, false)
    }

    /**
     * The first matching case sets the status: a sync result, a sync error of 9 or 10, sync 1 in
     * the options, then sync 0 with an active operation. A sector whose status stays null gets no
     * entry in the operations map.
     */
    private suspend fun processSectors(sectors : HashMap<Int, CardCheckResult>) {
        val operations = HashMap<Int, SectorOperationInfo>()

        for (entry in sectors.entries) {
            val check = entry.value
            var status: Int? = null
            var operationId: Int? = null
            var operationType: Int? = null
            // A sync result without an image leaves the status null, and the later cases are not
            // tried.
            if (check.syncResult != null) {
                val syncResult = check.syncResult
                if (syncResult != null && syncResult.imagePresence) {
                    status = 1
                    operationId = check.syncOperation
                    val cardNumber = check.syncResult!!.number
                    AttachCardFragmentViewModel.repositories(model)
                        .imageRepository()
                        .loadImage(entry.key, cardNumber)
                }
            } else if (check.syncError == 9 || check.syncError == 10) {
                status = check.syncError
                operationId = check.options?.activeOperation?.id
            } else if (check.options?.sync == 1) {
                val activeId = check.options?.activeOperation?.id
                status = 18
                if (activeId != null && activeId > 0) {
                    operationType = try {
                        AttachCardFragmentViewModel.repositories(model)
                            .operationRepository()
                            .getOperation(check.options!!.activeOperation!!.id)
                            .type
                    } catch (e: Exception) {
                        null
                    }
                }
                operationId = activeId
            } else if (check.options?.sync == 0) {
                if (check.options?.activeOperation != null) {
                    operationId = check.options?.activeOperation?.id
                    if (operationId != null && operationId > 0) {
                        try {
                            val operation = AttachCardFragmentViewModel.repositories(model)
                                .operationRepository()
                                .getOperation(check.options!!.activeOperation!!.id)
                            operationType = operation.type
                            status = if (operation.status == 2 || operation.status == 3) {
                                operation.status
                            } else {
                                17
                            }
                        } catch (e: Exception) {
                            status = 17
                            operationType = null
                        }
                    } else {
                        status = 17
                    }
                }
            }
            if (status != null) {
                operations[entry.key] = SectorOperationInfo(status, operationId, operationType)
            }
        }

        // A failed item load publishes an empty list instead of aborting the sector processing.
        if (FeatureFlags.itemsEnabled() && !FeatureFlags.itemsHidden()) {
            val itemsData = AttachCardFragmentViewModel.itemsData(model)
            val items = try {
                AttachCardFragmentViewModel.repositories(model).itemsRepository().loadItems()
            } catch (e: Exception) {
                emptyList()
            }
            itemsData.setValue(items)
        }

        // Operations are published before the check results.
        AttachCardFragmentViewModel.sectorOperationsData(model).setValue(operations)
        AttachCardFragmentViewModel.checkResultsData(model).setValue(sectors)
    }

    private fun handleFailure(throwable: Exception, scope: CoroutineScope) {
        val known = throwable as? ApiException
        if (known != null) {
            val code = known.code
            // These four codes set an error code and the error status, then return without
            // publishing an ErrorResult.
            if (code == -21 || code == -22 || code == -20 || code == 1) {
                AttachCardFragmentViewModel.errorCodeData(model)
                    .setValue(known.code)
                AttachCardFragmentViewModel.statusData(model)
                    .setValue(AttachCardFragmentViewModel.errorStatus(
                        model)
                    )
                try {
                    if (known.code == -22) {
                        // Code -22 also clears the stored count in the review_status preferences
                        // and resets writeCounted. commit writes the change synchronously.
                        val prefs = App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE)
                        val editor = prefs.edit()
                        editor.remove("success-writing-count")
                        editor.commit()
                        helpers.AppHelpers.writeCounted = false
                    }
                } catch (e: Exception) {
                    // Failing to reset the review counter is ignored
                }
                return
            }
        }

        val statusData = AttachCardFragmentViewModel.statusData(model)
        AttachCardFragmentViewModel.idleStatus(model)
        // Every other failure sets the status to 0.
        statusData.setValue(0)
        // A cancelled coroutine also ends up here, because its exception is caught by the outer
        // catch. Since the scope is then no longer active, the status is reset without reporting
        // an error.
        if (scope.coroutineContext.isActive) {
            AttachCardFragmentViewModel.errorData(model)
                .setValue(ErrorResult(throwable))
        }
    }
}
