package androidx.core.view

/** App helpers kept under this name: the state of the card reader. */
object e1_2 {
    private var readerStatus = 0

    /** Failed reads since the last good one. */
    @JvmField
    var d = 0

    @JvmStatic
    fun K(status: Int) {
        readerStatus = status
    }

    @JvmStatic
    fun u() = readerStatus
}
