/*
 * Runs on every layout pass, but does work only for a CardNumberFragment with kind 2 whose view
 * exists.
 */
package listeners

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import app.ui.CardNumberFragment

/** A screen laid out again, by [kind]: 2 the card number screen, whose balance button makes way for the keyboard while it shows. */
class GlobalLayoutListener(private val fragment: Fragment, private val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val screen = fragment as? CardNumberFragment ?: return
        if (kind != 2 || screen.view == null) return
        val root = screen.fragmentRoot.rootView
        val visible = Rect().also { root.getWindowVisibleDisplayFrame(it) }
        // The keyboard counts as shown when more than a quarter of the root's height lies below
        // the visible frame. For a 2000 px root, that means a visible bottom under 1500.
        val keyboard = root.height - visible.bottom > root.height / 4
        screen.balanceButtonFrame.visibility = if (keyboard) View.GONE else View.VISIBLE
        // Scrolls so the bottom of the card body comes into view above the keyboard.
        if (keyboard) screen.scrollView.smoothScrollTo(0, screen.cardBody.bottom)
    }
}
