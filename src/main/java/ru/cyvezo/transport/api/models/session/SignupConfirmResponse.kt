/*
 * The signup confirmation reply: a status, the user id and an optional public key.
 */
package ru.cyvezo.transport.api.models.session

data class SignupConfirmResponse(
    val status: Int = 0,
    val userId: Int = 0,
    val publicKey: String? = null,
)
