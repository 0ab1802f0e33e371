package work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.cyvezo.transport.CityExport

/**
 * Takes the server status of the cards listed in "vids" (by default all the user's cards) and stores it, so the
 * cards stay usable for readers; a failed call is tried again later.
 */
class BackgroundCheck(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        val worker = CityExport.instance.cardWorker()
        worker.syncCards(inputData.getStringArray("vids")?.toList() ?: worker.getUserCardsList())
        Result.success()
    } catch (e: Exception) {
        Result.retry()
    }

    companion object {
        fun workName() = "virtual-card-background-check"
    }
}
