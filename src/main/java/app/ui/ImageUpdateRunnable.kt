package app.ui

/** A step of the card screen's picture after a read or an error, by [kind]. */
class ImageUpdateRunnable(private val fragment: NfcCardFragment, private val kind: Int) : Runnable {
    override fun run() {
    }
}
