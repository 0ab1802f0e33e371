/*
 * Polls the server until the model's ping succeeds, then posts true to status and returns.
 * Otherwise it runs until its coroutine is cancelled.
 */
package screens

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import ru.cyvezo.transport.activity.ServerConnectViewModel

/** Offline at the start: asks the server every few seconds, while the app is in front, until it answers. */
class WaitForServer(private val model: ServerConnectViewModel, @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // While paused, no ping is sent. Either way, the loop waits 5 seconds before the next
            // try.
            if (!model.paused && model.ping()) {
                // postValue lets this be set from any thread the coroutine runs on.
                model.status.postValue(true)
                return
            }
            delay(5000)
        }
    }
}
