/*
 * Decodes a picture from a content URI or a file path into a Bitmap. It scales the picture down so
 * its longer side is at most 1280 px, and returns it as JPEG bytes at quality 85.
 */
package media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** A photo picked from the gallery or taken with the camera, as JPEG bytes small enough to send. */
object ImageUtils {
    private const val MAX_SIDE = 1280

    /**
     * A null URI, a stream that cannot be opened, or data that cannot be decoded all give null.
     */
    fun readImage(context: Context, uri: Uri?): ByteArray? =
        uri?.let { context.contentResolver.openInputStream(it)?.use { input -> BitmapFactory.decodeStream(input) } }?.let(::compress)

    /** The camera's picture in the file at [path]; [uri] is the same file as the camera was given it. */
    fun readPhoto(path: String, context: Context, uri: Uri?): ByteArray? =
        BitmapFactory.decodeFile(path)?.let(::compress) ?: readImage(context, uri)

    private fun compress(bitmap: Bitmap): ByteArray {
        // Pictures are never scaled up. A 4000x3000 photo gets a scale of 0.32 and becomes
        // 1280x960; an 800x600 one keeps a scale of 1.0.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
}
