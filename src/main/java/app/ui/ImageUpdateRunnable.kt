/*
 * Carries out one delayed step of the card screen's read and error animation on the fragment's
 * views, chosen by the kind it was built with.
 */
package app.ui

import android.view.View

/**
 * A step of the card screen's picture after a read or an error, by [kind]: 2 the read blink shows, 0 it blinks again,
 * 1 it turns into the cross, 6 the cross shows, 3 the cross ends and the card leaves, 4 the cross turns into the read
 * blink, 5 the error is over and the screen waits again.
 */
class ImageUpdateRunnable(private val fragment: NfcCardFragment, private val kind: Int) : Runnable {
    override fun run() {
        // A posted step can fire after the fragment's view is gone, and touching its views then
        // would fail, so the step is dropped.
        if (fragment.view == null) return
        with(fragment) {
            when (kind) {
                2 -> phoneReadImageView.visibility = View.VISIBLE
                0 -> animCardRead.start()
                1, 4 -> {
                    // Kinds 1 and 4 mirror each other: 1 swaps the read picture for the error
                    // picture and starts the error animation, and 4 does the reverse.
                    val (from, to) = if (kind == 1) phoneReadImageView to phoneErrorImageView else phoneErrorImageView to phoneReadImageView
                    from.visibility = View.INVISIBLE
                    to.visibility = View.VISIBLE
                    (if (kind == 1) animCardError else animCardRead).start()
                }
                6 -> phoneReadImageView.visibility = View.INVISIBLE
                3 -> showCardOut()
                // This step only leaves the error state, so it does nothing if the screen has
                // already moved on.
                5 -> if (currentState == NfcCardFragment.STATE_ERROR) setState(NfcCardFragment.STATE_IDLE)
            }
        }
    }
}
