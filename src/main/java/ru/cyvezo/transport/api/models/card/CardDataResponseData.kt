/*
 * Card data paired with its update stamp, both non-null strings.
 */
package ru.cyvezo.transport.api.models.card

data class CardDataResponseData(
    val data: String = "",
    val updated: String = "",
)
