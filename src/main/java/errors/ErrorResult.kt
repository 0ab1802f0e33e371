package errors

/** An error handed to a screen; its readers know the flag as success, isFatal or needsReload. */
data class ErrorResult(val error: Throwable, val flag: Boolean = false) {
    val message: String? get() = error.message
    val success get() = flag
    val isFatal get() = flag
    val needsReload get() = flag
}
