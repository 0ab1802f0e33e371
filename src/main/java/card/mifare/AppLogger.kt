/*
 * Writes debug-level log lines; a message marked isOnlyDebug is dropped outside debug builds, and
 * any other message is always written.
 */
package card.mifare

import android.util.Log
import ru.cyvezo.transport.BuildConfig

/** The app's debug log; reached as AppLogger.log, AppLogger.Logger.log and AppLogger.logger.log. */
class AppLogger {
    companion object Logger {
        val logger get() = this

        fun log(tag: String, message: String, isOnlyDebug: Boolean = false) {
            if (!isOnlyDebug || BuildConfig.DEBUG) Log.d(tag, message)
        }
    }
}
