/*
 * Holds the LiveData for attaching a card and starts AttachCardProcessing in viewModelScope for
 * each tapped card together with its typed number. The companion's JvmStatic accessors give that
 * processing access to every field, including the private repositories. They also fix the status
 * codes: 1 for processing, -2 for error and 0 for idle. setProcessing keeps isProcessing and
 * status in step.
 */
package ru.cyvezo.transport.fragment

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.MifareCardManager
import app.ui.AttachCardProcessing
import app.ui.CardRepositories
import errors.ErrorResult
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/** Attaching a physical card: the card tapped with its number typed in is checked by AttachCardProcessing. */
class AttachCardFragmentViewModel : ViewModel() {
    val status = MutableLiveData<Int>()
    val reader = MutableLiveData<MifareCardManager>()
    val items = MutableLiveData<List<FavoriteCardItem>>()
    val sectorOperations = MutableLiveData<Map<Int, SectorOperationInfo>>()
    val checkResults = MutableLiveData<Map<Int, CardCheckResult>>()
    val errorCode = MutableLiveData<Int>()
    val error = MutableLiveData<ErrorResult>()
    /**
     * A plain flag that nothing observes. setProcessing is the place that changes it together with
     * status.
     */
    var isProcessing = false
    private val repositories = CardRepositories()

    fun attach(intent: Intent, number: String) {
        // AttachCardProcessing is built with this view model and then invoked with the launched
        // coroutine's scope, so its work is cancelled when viewModelScope is.
        viewModelScope.launch { AttachCardProcessing(this@AttachCardFragmentViewModel, intent, number)(this) }
    }

    companion object {
        /**
         * The one status value that setProcessing(false) resets to idle.
         */
        const val PROCESSING = 1

        @JvmStatic fun statusData(m: AttachCardFragmentViewModel) = m.status
        @JvmStatic fun readerData(m: AttachCardFragmentViewModel) = m.reader
        @JvmStatic fun itemsData(m: AttachCardFragmentViewModel) = m.items
        @JvmStatic fun sectorOperationsData(m: AttachCardFragmentViewModel) = m.sectorOperations
        @JvmStatic fun checkResultsData(m: AttachCardFragmentViewModel) = m.checkResults
        @JvmStatic fun errorCodeData(m: AttachCardFragmentViewModel) = m.errorCode
        @JvmStatic fun errorData(m: AttachCardFragmentViewModel) = m.error
        /**
         * These three take the view model only so that every accessor has the same call shape; the
         * values returned don't depend on it.
         */
        @JvmStatic fun processingStatus(@Suppress("UNUSED_PARAMETER") m: AttachCardFragmentViewModel) = PROCESSING
        @JvmStatic fun errorStatus(@Suppress("UNUSED_PARAMETER") m: AttachCardFragmentViewModel) = -2
        @JvmStatic fun idleStatus(@Suppress("UNUSED_PARAMETER") m: AttachCardFragmentViewModel) = 0
        /** The check's end also ends a "processing" status that no result replaced (codes 1 and 7 end it quietly). */
        @JvmStatic fun setProcessing(m: AttachCardFragmentViewModel, processing: Boolean) {
            m.isProcessing = processing
            // Only a status still at 1 is reset to 0. A status that a result has already set, such
            // as -2, stays as it is.
            if (!processing && m.status.value == PROCESSING) m.status.value = 0
        }
        /**
         * The only route to the private repositories from outside the class.
         */
        @JvmStatic fun repositories(m: AttachCardFragmentViewModel) = m.repositories
    }
}
