/*
 * Carries the value to write to a profile field, possibly null.
 */
package ru.cyvezo.transport.api.models.profile

data class ProfileUpdateRequestBody(val value: String? = null)
