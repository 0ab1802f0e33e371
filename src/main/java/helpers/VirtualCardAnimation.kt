/*
 * Drives the virtual card screen's NFC picture through one dispatch function. Each code shows or
 * hides some of the fragment's image views and starts or stops its search, transition, read,
 * success and fail animations. The local function show maps a flag to VISIBLE or INVISIBLE. Codes
 * not listed, such as 17 to 19, 21 or 22, do nothing.
 */
package helpers

import android.view.View
import app.ui.VirtualCardFragment
import ru.cyvezo.transport.R

/** The virtual card screen's NFC picture. */
object VirtualCardAnimation {
    /**
     * One step of the virtual card screen's NFC picture, by [code] as the screen numbers them: 0 search shown (with its
     * text again, after NFC was off), 1/6 the reading loop stopped, 2 fail, 3/4 off, 5/7 success, 8-15 reading or
     * polling (from search, fail or success), 16 fail entered, 20 search restarted, 23-26 the search loop's end, 27-29
     * the transition's end; [view] is the one the step is about.
     */
    @JvmStatic
    fun step(f: VirtualCardFragment, code: Int, view: View) {
        fun show(v: View, visible: Boolean) {
            v.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
        when (code) {
            0 -> {
                show(f.nfcOffImageView, false)
                f.cardStateDescription.setText(R.string.virtualCardHoldToReader)
            }
            1, 6 -> {
                f.animNFCRead.stop()
                show(view, false)
            }
            2 -> {
                f.animNFCFail.start()
                show(view, true)
            }
            // Code 3 stops all five animations but changes no visibility; the off picture is shown
            // by code 4.
            3 -> listOf(f.animNFCSearch, f.animNFCTransition, f.animNFCRead, f.animNFCSuccess, f.animNFCFail).forEach { it.stop() }
            4 -> show(view, true)
            5, 16 -> {
                f.animNFCSearch.stop()
                show(f.nfcSearchImageView, false)
                show(f.nfcTransitionImageView, false)
            }
            7 -> {
                f.animNFCSuccess.start()
                show(view, true)
            }
            8, 12 -> f.animNFCSearch.stop()
            9, 13 -> {
                f.animNFCSuccess.stop()
                show(view, false)
            }
            // Codes 10 and 14 leave the fail animation, and 11 and 15 leave the success one. In
            // every case the read picture is shown and its loop started.
            10, 11, 14, 15 -> {
                (if (code == 10 || code == 14) f.animNFCFail else f.animNFCSuccess).stop()
                show(view, false)
                show(f.nfcReadImageView, true)
                f.animNFCRead.start()
            }
            // Like code 3, except that the search animation keeps running.
            20 -> listOf(f.animNFCTransition, f.animNFCRead, f.animNFCSuccess, f.animNFCFail).forEach { it.stop() }
            // post runs the start later on the UI thread, not during this call.
            23 -> view.post { f.animNFCSearch.start() }
            24, 25, 26 -> show(view, false)
            27, 28, 29 -> {
                show(view, false)
                // Code 27 moves to search and 28 to read; the only other code reaching here, 29,
                // moves to fail.
                val (next, anim) = when (code) {
                    27 -> f.nfcSearchImageView to f.animNFCSearch
                    28 -> f.nfcReadImageView to f.animNFCRead
                    else -> f.nfcFailImageView to f.animNFCFail
                }
                show(next, true)
                // The next animation is started through post, after the views have been switched.
                view.post { anim.start() }
            }
        }
    }
}
