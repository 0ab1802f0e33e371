/*
 * Restarts the model's card check loop. After awaitIdle it cancels and joins any earlier
 * updateJob, waits pollIntervalMs unless first, then stores the new CardCheckLoop job in
 * updateJob.
 */
package ru.cyvezo.transport.fragment

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeriodicCardsCheck(
    private val model: VirtualCardViewModel,
    private val isFirst: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        model.awaitIdle()
        try {
            val job = model.updateJob
            if (job != null) {
                job.cancel()
                job.join()
            }
            if (!isFirst) {
                delay(model.pollIntervalMs)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        model.updateJob = scope.launch {
            CardCheckLoop(model, isFirst).run()
        }
    }
}
