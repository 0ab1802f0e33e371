/*
 * Looks up one pending operation and turns the answer into the text of Home's waiting bar, which
 * the screen observes through LiveData; the lookup suspends, so it is called from a coroutine.
 */
package app.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ui.CardRepositories.Companion.grouped
import ru.cyvezo.transport.R

/** Home's state: the text of the bar of an operation that a push said is waiting for a card. */
class HomeViewModel : ViewModel() {
    val waitingOperation = MutableLiveData<String?>()

    /** Operation [requestId] (when known to the server) for card [number]. */
    suspend fun loadWaitingOperation(context: Context, number: String, requestId: Int?) {
        // A null requestId skips the server call, and any exception counts as not found, so both
        // cases show the shorter card-only text.
        val operation = try {
            requestId?.let { CardRepositories().getOperation(it) }
        } catch (e: Exception) {
            null
        }
        // Setting value directly needs the main thread, so the coroutine must resume there.
        waitingOperation.value = if (operation != null) context.getString(R.string.cardOperationWaiting, requestId, grouped(number))
        else context.getString(R.string.cardOperationForCard, grouped(number))
    }
}
