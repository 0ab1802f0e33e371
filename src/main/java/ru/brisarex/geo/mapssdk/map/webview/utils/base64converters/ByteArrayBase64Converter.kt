/*
 * Turns bytes into one-line Base64 text; NO_WRAP leaves out line breaks.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.util.Base64

class ByteArrayBase64Converter {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
