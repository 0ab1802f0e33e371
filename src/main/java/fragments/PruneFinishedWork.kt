/*
 * A suspend function object that ignores its scope and asks WorkManager, through the app's
 * context, to prune its records of finished work.
 */
package fragments

import androidx.work.WorkManager
import ru.cyvezo.transport.App
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Before the card work is followed: records of finished work are dropped, so only current work is seen. */
class PruneFinishedWork(@Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // pruneWork enqueues the prune and returns an Operation, so invoke does not wait for the
        // pruning to finish.
        WorkManager.getInstance(App.getContext()).pruneWork()
    }
}
