/*
 * Writes debug messages to Logcat under the tag MapsSdk.
 */
package ru.brisarex.geo.mapssdk.logger

import android.util.Log

class Logger {
    fun log(message: String) {
        Log.d("MapsSdk", message)
    }
}
