/*
 * Sync result: type, card number, optional id, and whether an image is present.
 */
package ru.cyvezo.transport.api.models.card

data class CardSyncItem(
    val type: Int = 0,
    val number: String = "",
    val id: Int? = null,
    val imagePresence: Boolean = false,
)
