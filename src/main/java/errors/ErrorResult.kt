/*
 * Carries a Throwable and one Boolean to a screen; every alias returns one of those two unchanged.
 */
package errors

/** An error handed to a screen; its readers know the error as error or message, and the flag as success, isFatal or needsReload. */
data class ErrorResult(val error: Throwable, val flag: Boolean = false) {
    val message: Throwable get() = error
    val success get() = flag
    val isFatal get() = flag
    val needsReload get() = flag
}
