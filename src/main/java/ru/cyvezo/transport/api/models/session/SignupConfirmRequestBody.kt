/*
 * The signup confirmation request: an e-mail and a code, both empty by default.
 */
package ru.cyvezo.transport.api.models.session

data class SignupConfirmRequestBody(
    val email: String = "",
    val code: String = "",
)
