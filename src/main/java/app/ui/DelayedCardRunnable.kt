/*
 * Carries out a delayed change of the card screen's waiting state.
 */
package app.ui

/** A step of the card screen's waiting picture that comes a moment later, by [kind]: 19 the card leaves, 22 it comes back. */
class DelayedCardRunnable(private val fragment: NfcCardFragment, private val kind: Int) : Runnable {
    override fun run() {
        // A destroyed view or a state past idle makes the post a no-op.
        if (fragment.view == null || fragment.currentState != NfcCardFragment.STATE_IDLE) return
        // Any kind other than 19 shows the waiting state.
        if (kind == 19) fragment.showCardOut() else fragment.showWaitingState()
    }
}
