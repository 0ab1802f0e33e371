package app.ui

/** A step of the card screen's picture that comes a moment later, by [kind]. */
class DelayedCardRunnable(private val fragment: NfcCardFragment, private val kind: Int) : Runnable {
    override fun run() {
    }
}
