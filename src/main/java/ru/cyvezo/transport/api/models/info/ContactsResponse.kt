/*
 * Status plus contacts data: a phone string and an email string.
 */
package ru.cyvezo.transport.api.models.info

data class ContactsResponse(val status: Int = 0, val data: ContactsResponseData? = null)

data class ContactsResponseData(val phone: String = "", val email: String = "")
