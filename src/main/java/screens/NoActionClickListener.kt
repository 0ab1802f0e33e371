/*
 * A click listener whose onClick does nothing, so a tap is taken without effect.
 */
package screens

import android.view.View

/** The click of a toolbar subtitle that leads nowhere. */
class NoActionClickListener(@Suppress("UNUSED_PARAMETER") kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
