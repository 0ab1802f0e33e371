/*
 * Pairs an Int status with an optional payload; result() simply forwards to the constructor.
 */
package ru.cyvezo.transport.api.models

/** What a request helper hands back: the server status (or HTTP code, or -1) and the payload when status is 0. */
class ApiResponse<T>(val status: Int, val data: T? = null) {
    companion object {
        fun <T> result(status: Int, data: T? = null) = ApiResponse(status, data)
    }
}
