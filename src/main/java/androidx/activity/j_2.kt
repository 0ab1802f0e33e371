package androidx.activity

/** App helpers kept under this name. */
object j_2 {
    /** A length as the two hex digits of its byte (the Lc of a command APDU). */
    @JvmStatic
    fun A(length: Int) = "%02X".format(length)
}
