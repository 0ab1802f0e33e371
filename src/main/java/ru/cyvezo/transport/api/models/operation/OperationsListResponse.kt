/*
 * Status plus the list of operations, empty by default.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationsListResponse(
    val status: Int = 0,
    val data: List<OperationItem> = emptyList(),
)
