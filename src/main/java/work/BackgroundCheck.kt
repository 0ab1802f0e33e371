/*
 * A WorkManager worker that can first refresh the session with credentials from its input, then
 * syncs card statuses through the app's card worker. The cards are the ids in vids when that array
 * is given, or else the user's full card list. Success ends the work, and any exception asks
 * WorkManager to retry later.
 */
package work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import card.helpers.SessionHelper
import errors.ApiException
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.CityExport

/**
 * Takes the server status of the cards listed in "vids" (by default all the user's cards) and stores it, so the
 * cards stay usable for readers; a failed call is tried again later. Where the server wants the device's
 * credentials, the input carries them ("magic", "pk") and the check signs in with them first.
 */
class BackgroundCheck(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        // Without magic, no sign-in happens and signIn stays null. pk may be null and is passed on
        // as it is.
        val signIn = inputData.getString("magic")?.let { SessionHelper(ApiClient.apiService()).refreshSession(it, inputData.getString("pk")) }
        if (signIn != null && signIn.status != 0) throw ApiException(signIn.status)
        val worker = CityExport.instance.cardWorker()
        // A missing vids array falls back to all of the user's cards.
        worker.syncCards(inputData.getStringArray("vids")?.toList() ?: worker.getUserCardsList())
        Result.success()
    } catch (e: Exception) {
        Result.retry()
    }

    companion object {
        fun workName() = "virtual-card-background-check"
    }
}
