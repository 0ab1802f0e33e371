/*
 * Handles the keyboard action of the card number field.
 */
package app.ui

import android.view.KeyEvent
import android.widget.TextView

/** The keyboard's action on the card number field, by [kind]: 1 checks the number. */
class EditorActionListener(private val fragment: CardNumberFragment, private val kind: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (kind == 1) fragment.cardNumberViewModel.checkNumber()
        // Only kind 1 consumes the action; others return false and leave the default handling.
        return kind == 1
    }
}
