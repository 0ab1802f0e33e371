package ru.cyvezo.transport.virtualcard

/** A personal-card field: its label (the field id), its title, and the card's value. */
data class PCardInfoField(val label: String, val name: String?, val value: String = "")
