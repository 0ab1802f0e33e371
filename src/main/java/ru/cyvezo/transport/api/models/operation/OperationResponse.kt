/*
 * Status plus one OperationItem, null when absent.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationResponse(
    val status: Int = 0,
    val data: OperationItem? = null,
)
