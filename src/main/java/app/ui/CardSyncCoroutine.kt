/*
 * Queues a background check of the listed card ids with WorkManager once the view model reports no
 * card operation running.
 */
package app.ui

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import work.BackgroundCheck

/** Syncs the listed cards as work named [tag], once no card operation runs; the card screens follow it by that name. */
class CardSyncCoroutine(private val model: VirtualCardViewModel, private val vids: ArrayList<String>, private val tag: String) {
    suspend fun run() {
        // Waits for idle first, so the work is queued only after the current operation ends.
        model.awaitIdle()
        // The ids go as a string array under "vids"; the tag lets screens watch the work.
        val request = OneTimeWorkRequestBuilder<BackgroundCheck>().addTag(tag).setInputData(workDataOf("vids" to vids.toTypedArray())).build()
        // KEEP ignores this request while work of that name is still pending or running.
        WorkManager.getInstance(App.getContext()).enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, request)
    }
}
