/*
 * Shrinks pager pages according to their distance from the centre.
 */
package app.ui

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/** The card pager's look: the pages beside the current one are drawn smaller. */
class ScalePageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        // Position 0 gives 1, 0.5 gives 0.925, and 1 or further gives 0.85.
        val scale = 1f - 0.15f * abs(position).coerceAtMost(1f)
        page.scaleX = scale
        page.scaleY = scale
    }
}
