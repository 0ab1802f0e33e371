/*
 * A suspend function object that ignores its scope. It passes the card number, the optional
 * request id and a context to Home's view model, which loads the waiting operation.
 */
package fragments

import android.content.Context
import app.ui.HomeViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** A push told of an operation waiting for card [number]: Home shows it in its bar. */
class ShowHomeWaitingOperation(
    private val model: HomeViewModel,
    private val number: String,
    private val requestId: Int?,
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * A null requestId is passed on unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) = model.loadWaitingOperation(context, number, requestId)
}
