/*
 * Sizes and opens bottom sheets once they start, from the constructor's settings.
 */
package app.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The base of the app's bottom sheets: [root] is the sheet's content and [close] its close button. A sheet given the
 * screen's [viewportHeight] is at most that high; [expanded] 1 opens it fully at once; [topMargin] (dp) keeps that
 * much of the screen above it.
 */
open class BaseBottomSheetFragment(
    private val viewportHeight: Int = 0,
    private val expanded: Int = 0,
    private val topMargin: Int = 0,
) : BottomSheetDialogFragment() {
    lateinit var root: View
    lateinit var close: View

    override fun onStart() {
        // After super.onStart the dialog exists; root must be set by then or lateinit throws.
        super.onStart()
        // With a 2000 px viewport and dpToPx(topMargin) giving 48, the cap is 1952.
        val maxHeight = viewportHeight - helpers.AppHelpers.dpToPx(topMargin)
        // Capped only when a viewport was given and the root is taller.
        if (viewportHeight > 0 && root.height > maxHeight) root.layoutParams = root.layoutParams.apply { height = maxHeight }
        // Applies only when the dialog is a BottomSheetDialog.
        if (expanded == 1) (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
