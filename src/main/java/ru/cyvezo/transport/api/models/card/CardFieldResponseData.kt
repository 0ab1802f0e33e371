/*
 * A card field's name together with its optional data string.
 */
package ru.cyvezo.transport.api.models.card

data class CardFieldResponseData(
    val field: String = "",
    val data: String? = null,
)
