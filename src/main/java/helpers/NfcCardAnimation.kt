/*
 * Drives the card screen's picture through one dispatch function. Each numbered step shows or
 * hides some of the NfcCardFragment's image views and starts or stops some of its animated vector
 * drawables. The fragment owns all the views and drawables; a step only picks which ones change.
 * Steps not listed, such as 16, 19 or 22, do nothing.
 */
package helpers

import android.view.View
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.ui.NfcCardFragment

/** The card screen's NFC picture. */
object NfcCardAnimation {
    /**
     * A numbered step of the card screen's picture on [view] (the codes of NfcCardFragment): the card comes in
     * under the phone, is read (blink) or refused (cross), leaves, or the picture shows NFC switched off.
     */
    @JvmStatic
    fun step(fragment: NfcCardFragment, step: Int, view: View) {
        // with lets the fragment's views and drawables be named directly in the branches below.
        with(fragment) {
            when (step) {
                0 -> stop(animCardIn)
                // Both steps stop the error animation and hide the given view; step 4 also plays
                // the read animation on the phone image.
                2, 4 -> {
                    stop(animCardError)
                    view.visibility = View.INVISIBLE
                    if (step == 4) play(phoneReadImageView, animCardRead)
                }
                3 -> waveFastImageView.visibility = View.VISIBLE
                // The double-speed card-in picture replaces the plain in and out pictures.
                5, 23 -> {
                    phoneInImageView.visibility = View.INVISIBLE
                    phoneOutImageView.visibility = View.INVISIBLE
                    play(phoneInX2ImageView, animCardInX2)
                }
                6 -> waveFastImageView.visibility = View.INVISIBLE
                7, 8 -> {
                    stop(if (step == 7) animCardDisable else animCardRead)
                    view.visibility = View.INVISIBLE
                }
                // These steps hide the given view and the read image before the error plays, so
                // the read and error pictures never show together.
                9, 21, 24, 28 -> {
                    view.visibility = View.INVISIBLE
                    phoneReadImageView.visibility = View.INVISIBLE
                    play(phoneErrorImageView, animCardError)
                }
                // This is a full reset: every picture is hidden and every animation stopped except
                // animCardDisable, which this branch leaves untouched.
                10 -> {
                    listOf(animCardIn, animCardInX2, animCardOut, animCardRead, animCardError, animWaveSlow, animWaveFast).forEach(::stop)
                    listOf(waveSlowImageView, waveFastImageView, phoneInImageView, phoneInX2ImageView, phoneOutImageView,
                        phoneReadImageView, phoneErrorImageView).forEach { it.visibility = View.INVISIBLE }
                }
                // The only step that casts the given view; a view that is not an ImageView throws
                // here.
                1 -> play(view as ImageView, animCardDisable)
                11 -> stop(animWaveFast)
                // Step 12 starts the slow wave and step 15 the fast one; neither changes any
                // visibility.
                12, 15 -> (if (step == 12) animWaveSlow else animWaveFast).start()
                13, 14 -> {
                    // Step 13 swaps from the slow wave to the fast one, and step 14 swaps back.
                    // The pair gives the view to hide first and the view to show second.
                    val (from, to) = if (step == 13) waveSlowImageView to waveFastImageView else waveFastImageView to waveSlowImageView
                    from.visibility = View.INVISIBLE
                    to.visibility = View.VISIBLE
                    (if (step == 13) animWaveFast else animWaveSlow).start()
                }
                17, 25 -> view.visibility = View.INVISIBLE
                18 -> listOf(waveSlowImageView, waveFastImageView).forEach { it.visibility = View.INVISIBLE }
                20, 27 -> {
                    view.visibility = View.INVISIBLE
                    play(phoneReadImageView, animCardRead)
                }
                26, 29 -> {
                    view.visibility = View.INVISIBLE
                    // The given view is hidden before the fragment's showCardOut runs.
                    showCardOut()
                }
            }
        }
    }

    /**
     * The view is made visible before its drawable starts.
     */
    private fun play(view: ImageView, animation: AnimatedVectorDrawableCompat) {
        view.visibility = View.VISIBLE
        animation.start()
    }

    /**
     * The isRunning check lets this be called on any drawable in any state.
     */
    private fun stop(animation: AnimatedVectorDrawableCompat) {
        if (animation.isRunning) animation.stop()
    }
}
