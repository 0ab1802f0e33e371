/*
 * A favourite card, identified by its number alone.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardItem(val number: String = "")
