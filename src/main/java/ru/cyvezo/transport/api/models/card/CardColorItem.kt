/*
 * Card colour: default colour string, optional artwork and preview, update stamp.
 */
package ru.cyvezo.transport.api.models.card

data class CardColorItem(
    val default: String = "",
    val artwork: String? = null,
    val preview: String? = null,
    val updated: String = "",
)
