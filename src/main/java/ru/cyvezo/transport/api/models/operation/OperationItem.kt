package ru.cyvezo.transport.api.models.operation

data class OperationItem(
    val type: Int? = null,
    val status: Int = 0,
)
