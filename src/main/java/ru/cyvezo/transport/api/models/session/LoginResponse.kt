/*
 * A login reply: a status, with an optional token, key and features map.
 */
package ru.cyvezo.transport.api.models.session

data class LoginResponse(
    val status: Int = 0,
    val token: String? = null,
    val key: String? = null,
    val features: Map<String, Any>? = null,
)
