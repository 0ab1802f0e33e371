package ru.cyvezo.transport.api.models.card

/** A sector's options as the server sent them, with the card and the sector image they were computed from. */
data class CardOptions(
    val type: Int = 0,
    val sync: Int = 0,
    val activeOperation: CardActiveOperationItem? = null,
    val availableOperations: List<CardAvailableOperationItem>? = null,
    val sector: Int = 0,
    val cardId: Int = 0,
    val uid: ByteArray = ByteArray(0),
    val image: ByteArray = ByteArray(0),
)
