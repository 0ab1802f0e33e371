package ru.cyvezo.transport.virtualcard

/**
 * A virtual-card tariff: its validity period, the issue and extension prices, and its card color.
 */
data class CardProfile(
    val id: Int = 0,
    val period: Int = 0,
    val issuePrice: Int = 0,
    val extendPrice: Int = 0,
    val color: CardColor? = null
)
