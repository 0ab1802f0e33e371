/*
 * Status request: card number and PIN, both sent as strings.
 */
package ru.cyvezo.transport.api.models.card

data class CardStatusRequestBody(
    val number: String = "",
    val pin: String = "",
)
