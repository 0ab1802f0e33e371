/*
 * Add-favourite request: card number, optional position, last edit date string.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardAddRequestBody(
    val number: String = "",
    val position: Int? = null,
    val lastEditDate: String = "",
)
