/*
 * Pairs a profile number with a color number.
 */
package ru.cyvezo.transport.virtualcard

data class CardProfileColorChain (
    val profile: Int,
    val color: Int
)
