/*
 * Maps the integer states 1 to 4 to fixed names; any other value, 0 included, gives UNKNOWN.
 */
package helpers

/** The virtual card screen's warning states by name, for its log lines. */
object WarningAnimState {
    @JvmStatic
    fun name(state: Int) = when (state) {
        1 -> "SHOWN"
        2 -> "HIDDEN"
        3 -> "RESET"
        4 -> "HIDING"
        else -> "UNKNOWN"
    }
}
