/*
 * A key as raw bytes, with the sector number it belongs to.
 */
package ru.cyvezo.transport.api.models.card

data class CardKeyItem(
    val key: ByteArray? = null,
    val sector: Int? = null,
)
