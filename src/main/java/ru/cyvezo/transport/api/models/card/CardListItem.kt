/*
 * One card in a list: number, optional profile id and status.
 */
package ru.cyvezo.transport.api.models.card

data class CardListItem(
    val number: String = "",
    val profile: Int? = null,
    val status: Int = 0,
)
