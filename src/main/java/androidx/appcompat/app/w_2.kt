package androidx.appcompat.app

/** The virtual card screen's warning states by name, for its log lines. */
object w_2 {
    @JvmStatic
    fun m(state: Int) = when (state) {
        1 -> "SHOWN"
        2 -> "HIDDEN"
        3 -> "RESET"
        4 -> "HIDING"
        else -> "UNKNOWN"
    }
}
