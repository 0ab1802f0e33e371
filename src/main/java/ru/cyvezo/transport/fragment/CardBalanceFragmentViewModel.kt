/*
 * Each makeRequest call runs in viewModelScope and publishes one sector-and-result pair on
 * taskCompletionLiveStates. Only operations with an id and a status in PENDING trigger a server
 * lookup; all others are published unchanged.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.CardRepositories
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.card.SectorOperationInfo

/**
 * The balance screen's requests for the sectors' pending operations: a request publishes the sector with its
 * operation as the server now knows it ([taskCompletionLiveStates]), or with null when the server can't say.
 */
class CardBalanceFragmentViewModel : ViewModel() {
    val taskCompletionLiveStates = MutableLiveData<Pair<Int, SectorOperationInfo?>>()
    private val repositories = CardRepositories()

    /**
     * cardNumber is not used; the operation id alone identifies the lookup.
     */
    @Suppress("UNUSED_PARAMETER")
    fun makeRequest(cardNumber: String, sector: Int, info: SectorOperationInfo) {
        viewModelScope.launch {
            val id = info.operationId
            // The lookup is skipped when the id is null or not positive, or when the status is
            // neither 17 nor 18. Example: id 42 with status 18 copies in the status the server
            // returns, id 0 publishes info unchanged, and a failed lookup publishes null.
            taskCompletionLiveStates.value = sector to if (id == null || id <= 0 || info.operationStatus !in PENDING) info else try {
                info.copy(operationStatus = repositories.getOperation(id).status)
            } catch (e: Exception) {
                null
            }
        }
    }

    companion object {
        /** Operations paid and waiting, whose status the server may have moved on since the check. */
        val PENDING = setOf(17, 18)
    }
}
