/*
 * Remove-favourite request naming the card by its number.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardRemoveRequestBody(val number: String = "")
