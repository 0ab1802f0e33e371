/*
 * Rounds the corners of a bitmap by drawing it into a new one.
 */
package app.graphics

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

object BitmapUtils {
    /** A copy of [bitmap] with its corners rounded to [radius] pixels. */
    fun roundCorners(bitmap: Bitmap, radius: Int): Bitmap {
        // ARGB_8888 keeps the cut-off corners transparent.
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // The shader paints the source pixel for pixel from the origin, and the rectangle matches
        // its bounds.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        // One radius serves both axes; a radius of 0 gives a plain copy.
        Canvas(out).drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
        return out
    }
}
