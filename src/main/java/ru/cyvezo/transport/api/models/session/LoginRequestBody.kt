/*
 * The login request: a user id, a device id and an optional public key.
 */
package ru.cyvezo.transport.api.models.session

data class LoginRequestBody(
    val userId: Int = 0,
    val deviceId: String = "",
    val publicKey: String? = null,
)
