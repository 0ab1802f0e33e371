package errors

/** A status other than success: the server's status, an HTTP code, or the app's own negative codes. */
class ApiException(val code: Int) : Exception("API error $code")
