/*
 * Turns a marker's image source (a bitmap, a drawable resource or a preset coloured dot) into
 * MarkerImageData for the map page. Every source is first drawn into a Bitmap. The Bitmap overload
 * is the one place where the picture becomes a PNG, is Base64-encoded and gets its anchor. The
 * alignment becomes the anchor side, and only Center also gives pixel offsets. Resource and preset
 * sources reach that overload through the private draw helper, which always returns a bitmap of at
 * least 1×1.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import ru.brisarex.geo.data.BitmapSrc
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.ImageSrc
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.data.PresetSrc
import ru.brisarex.geo.data.ResourceSrc
import java.io.ByteArrayOutputStream

/**
 * A marker's picture for the page; imageKey, the PNG in Base64, is what the scheme handler serves and stays out of
 * the command. anchor is the point of the picture that sits on the marker's location.
 */
data class MarkerImageData(
    val id: String,
    @Transient val imageKey: String,
    val anchor: String,
    val offsetX: Int,
    val offsetY: Int,
)

class MarkerImageConverter(private val resources: Resources) {
    private val base64Converter = ByteArrayBase64Converter()

    /**
     * Picks the overload by the source's type; the when covers every subtype with no else, and
     * each branch ends in the Bitmap overload.
     */
    fun convert(source: ImageSrc, id: String, imageAlignment: ImageAlignment): MarkerImageData = when (source) {
        is BitmapSrc -> convert(source.bitmap, id, imageAlignment)
        is ResourceSrc -> convert(source.resId, id, imageAlignment)
        is PresetSrc -> convert(source.image, id, imageAlignment)
    }

    /**
     * Draws the drawable at its intrinsic size and stretches it to the whole bitmap. The !! turns
     * a null drawable into a NullPointerException. A drawable with no intrinsic size (reported as
     * -1) still gets a 1×1 bitmap through draw.
     */
    fun convert(source: Int, id: String, imageAlignment: ImageAlignment): MarkerImageData {
        val drawable = ResourcesCompat.getDrawable(resources, source, null)!!
        val bitmap = draw(drawable.intrinsicWidth, drawable.intrinsicHeight) {
            drawable.setBounds(0, 0, it.width, it.height)
            drawable.draw(it)
        }
        return convert(bitmap, id, imageAlignment)
    }

    fun convert(source: Bitmap, id: String, imageAlignment: ImageAlignment): MarkerImageData {
        // PNG is lossless, so the quality argument 100 has no effect on the bytes.
        val png = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Only Center carries offsets; every other alignment sends 0 and 0.
        val center = imageAlignment as? ImageAlignment.Center
        return MarkerImageData(id, base64Converter.encode(png), anchorOf(imageAlignment), center?.offsetX ?: 0, center?.offsetY ?: 0)
    }

    fun convert(source: MarkerImage, id: String, imageAlignment: ImageAlignment): MarkerImageData {
        // A 24dp dot: at density 2.0 the size is 48 px, and the circle of radius 24 centred at
        // (24, 24) fills the square.
        val size = (24 * resources.displayMetrics.density).toInt()
        val bitmap = draw(size, size) {
            it.drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = source.color })
        }
        return convert(bitmap, id, imageAlignment)
    }

    /**
     * Sizes are raised to at least 1 because createBitmap throws on a zero or negative width or
     * height.
     */
    private fun draw(width: Int, height: Int, paint: (Canvas) -> Unit): Bitmap =
        Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888).also { paint(Canvas(it)) }

    /**
     * The alignment tells where the picture lies from the location, so the anchor is the opposite side.
     */
    private fun anchorOf(alignment: ImageAlignment) = when (alignment) {
        is ImageAlignment.Center -> "center"
        ImageAlignment.Top -> "bottom"
        ImageAlignment.Bottom -> "top"
        ImageAlignment.Right -> "left"
        ImageAlignment.Left -> "right"
        // The picture lies below and to the left of the point, so its top-right corner sits on it.
        ImageAlignment.BottomLeft -> "top-right"
        ImageAlignment.BottomRight -> "top-left"
        // The picture lies above and to the left, so its bottom-right corner sits on the point.
        ImageAlignment.TopLeft -> "bottom-right"
        ImageAlignment.TopRight -> "bottom-left"
    }
}
