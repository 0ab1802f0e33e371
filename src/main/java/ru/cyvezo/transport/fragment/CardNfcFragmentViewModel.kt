/*
 * Holds the card screen's LiveData and runs two flows in viewModelScope. readCard passes a tapped
 * card to NfcCardProcessingCoroutine, which fills in the check's fields. The operation flow has
 * three steps. loadWaitingOperation keeps a pushed operation in waiting only when it is paid and
 * has a sector. openWaitingOperation sets isOperationPending and the hold-card message.
 * performOperation then syncs that sector on the next tap.
 */
package ru.cyvezo.transport.fragment

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.MifareCardManager
import app.ui.NfcCardProcessingCoroutine
import app.ui.CardRepositories
import app.ui.CardRepositories.Companion.grouped
import errors.ApiException
import errors.ErrorResult
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.operation.OperationItem

/**
 * The state of the card screen: a tapped card's read and check (NfcCardProcessingCoroutine writes the results), and a
 * paid operation that waits for the next tap to be written. [status] takes the screen's picture states: 1 reading,
 * -2 error, 0 waiting.
 */
class CardNfcFragmentViewModel : ViewModel() {
    val statusReading = 1
    val statusError = -2
    /**
     * Set by openWaitingOperation and cleared in performOperation only after the card read
     * succeeds; an exception leaves it set.
     */
    var isOperationPending = false
    var isProcessing = false
    val repositories = CardRepositories()
    val status = MutableLiveData<Int>()
    val completed = MutableLiveData<Boolean>()
    val card = MutableLiveData<MifareCardManager>()
    val userCards = MutableLiveData<List<FavoriteCardItem>>()
    /**
     * Typed as LiveData, so it can't be set here without a cast.
     */
    val sectorOperations: LiveData<Map<Int, SectorOperationInfo>> = MutableLiveData()
    val checkResults = MutableLiveData<Map<Int, CardCheckResult>?>()
    val errorCode = MutableLiveData<Int>()
    val errorEvent = MutableLiveData<ErrorResult?>()
    val operationMessage = MutableLiveData<String?>()
    val operationFinished = MutableLiveData<String>()
    val operationError = MutableLiveData<String>()

    // The screen observes the check's results under these names.
    val readCompleted: LiveData<Map<Int, CardCheckResult>?> get() = checkResults
    val cardData: LiveData<MifareCardManager> get() = card
    val readError: LiveData<ErrorResult?> get() = errorEvent
    val bankCards: LiveData<List<FavoriteCardItem>> get() = userCards
    val cardUid: LiveData<Int> get() = errorCode
    val readFailed: LiveData<Int> get() = status

    /** The paid operation that a push named, while it waits for its card. */
    private var waiting: OperationItem? = null

    fun readCard(intent: Intent) {
        // NfcCardProcessingCoroutine is passed as the coroutine body itself, so it runs with the
        // launched coroutine as its scope.
        viewModelScope.launch(block = NfcCardProcessingCoroutine(this, intent))
    }

    /** Writes the waiting operation's image onto the tapped card. */
    fun performOperation(intent: Intent) {
        // A tap does nothing here when no operation is waiting.
        val operation = waiting ?: return
        viewModelScope.launch {
            status.value = statusReading
            try {
                // waiting only ever holds operations whose sector is not null (see
                // loadWaitingOperation), so the !! doesn't throw.
                val item = repositories.read(intent).syncSector(operation.sector!!)
                isOperationPending = false
                status.value = 0
                // When the synced item reports imagePresence, the operation is finished and
                // waiting is cleared. Otherwise waiting stays, and a later tap can try again.
                if (item.imagePresence) {
                    waiting = null
                    operationFinished.value = App.getContext().getString(R.string.cardOperationWritten, operation.id)
                } else {
                    operationError.value = App.getContext().getString(R.string.cardOperationNotForCard, operation.id)
                }
            } catch (e: Exception) {
                status.value = statusError
                // Failures that aren't ApiException appear with code 0 in the message.
                operationError.value = App.getContext().getString(R.string.cardOperationWriteError, (e as? ApiException)?.code ?: 0)
            }
        }
    }

    /** The bar of the waiting operation was tapped: the next tap of the card writes it. */
    fun openWaitingOperation(requestId: Int?) {
        // Opens only the operation whose id matches the tapped bar. A null requestId, or a bar for
        // an operation no longer waiting, does nothing.
        val operation = waiting?.takeIf { it.id == requestId } ?: return
        isOperationPending = true
        operationMessage.value = App.getContext().getString(R.string.cardOperationHoldCard, operation.id, grouped(operation.number ?: ""))
    }

    /** A push told of operation [requestId] for card [number]: the bar shows it while it waits to be written. */
    suspend fun loadWaitingOperation(context: Context, number: String, requestId: Int?) {
        val operation = try {
            // A null requestId skips the request and counts as no operation, just like a failed
            // request.
            requestId?.let { repositories.getOperation(it) }
        } catch (e: Exception) {
            null
        }
        // Kept only when the status is PAID (18) and a sector is present. Anything else, including
        // a failed request, clears waiting.
        waiting = operation?.takeIf { it.status == PAID && it.sector != null }
        // Example: operation 42, paid and with sector 3, shows the waiting message with 42 and the
        // grouped number. In every other case the plain card message shows.
        operationMessage.value = if (waiting != null) context.getString(R.string.cardOperationWaiting, requestId, grouped(number))
        else context.getString(R.string.cardOperationForCard, grouped(number))
    }

    companion object {
        /** An operation paid and waiting to be written onto its card. */
        const val PAID = 18
    }
}
