/*
 * Keeps one error listener and delivers each reported error to it by posting onto callbackHandler.
 */
package ru.brisarex.geo.mapssdk.error

import android.os.Handler
import ru.brisarex.geo.data.MapError

/**
 * Сигнализирует о возникновении ошибки.
 */
internal class MapErrorDispatcher(
    private val callbackHandler: Handler,
) : MapErrorHandler {

    private var errorListener: ((MapError) -> Unit)? = null

    /**
     * Replaces any earlier listener, so only the last one set receives errors.
     */
    override fun addErrorListener(listener: (MapError) -> Unit) {
        errorListener = listener
    }

    override fun reportError(error: MapError) {
        errorListener?.let {
            callbackHandler.post {
                errorListener?.invoke(error)
            }
        }
    }

}
