/*
 * Declares a suspending card operation that returns an untyped, possibly null, result.
 */
package app.cardrequest

interface CardRequest {

    suspend fun execute(idCard: String, status: Int?, idTsp: Int?, data: String?, idTransport: Int?): Any?
}
