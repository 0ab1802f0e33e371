package androidx.core.view

/** App helpers kept under this name: the state of the card reader, and TLV look-up. */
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

    /** The value under [tag] among the BER-TLV items of [data] (lengths of one byte, or 81/82 and one or two). */
    @JvmStatic
    fun n(tag: ByteArray, data: ByteArray): ByteArray {
        var i = 0
        while (i < data.size) {
            val found = data.copyOfRange(i, i + tag.size).contentEquals(tag)
            i += tag.size
            var length = data[i++].toInt() and 0xFF
            if (length > 0x80) length = (1..length - 0x80).fold(0) { v, _ -> (v shl 8) or (data[i++].toInt() and 0xFF) }
            if (found) return data.copyOfRange(i, i + length)
            i += length
        }
        throw NoSuchElementException("no TLV item")
    }
}
