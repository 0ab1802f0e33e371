/*
 * Loads a list through a ProfileRepository call supplied as a lambda and publishes it in items.
 * runLoading raises and lowers isLoading around any block and routes exceptions to error.
 * Subclasses only choose the repository call.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import errors.ErrorResult
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

/** A list of the profile kept on the server ([fetch]), with its loading flag and errors ([fatal] for a failed load). */
open class AccountListViewModel<T>(private val fetch: suspend ProfileRepository.() -> List<T>) : ViewModel() {
    /**
     * The repository is created once per view model and reused by every load.
     */
    val repository = ProfileRepository()
    val items = MutableLiveData<List<T>>()
    val error = MutableLiveData<ErrorResult>()
    val isLoading = MutableLiveData(false)

    fun load() {
        // Passes fatal as true, so a failed list load is reported as fatal; other callers of
        // runLoading default to non-fatal.
        viewModelScope.launch { runLoading(true) { items.value = repository.fetch() } }
    }

    /** Runs [block] with the loading flag up; a failure goes to [error]. */
    suspend fun runLoading(fatal: Boolean = false, block: suspend () -> Unit) {
        isLoading.value = true
        try {
            block()
        } catch (e: Exception) {
            error.value = ErrorResult(e, fatal)
        } finally {
            // Runs after success and failure alike, so the flag always comes down once the block
            // ends.
            isLoading.value = false
        }
    }
}

/** The user's linked devices. */
class DevicesViewModel : AccountListViewModel<AppItem>({ devices() })

/** The user's saved payment methods. */
class PaymethodsViewModel : AccountListViewModel<PaymethodItem>({ paymethods() })
