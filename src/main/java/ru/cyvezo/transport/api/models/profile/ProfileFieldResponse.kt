/*
 * Status plus the value of one profile field, possibly null.
 */
package ru.cyvezo.transport.api.models.profile

data class ProfileFieldResponse(
    val status: Int = 0,
    val value: String? = null,
)
