/*
 * An operation: type, status, id, optional card number and sector, amount and description.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationItem(
    val type: Int? = null,
    val status: Int = 0,
    val id: Int = 0,
    val number: String? = null,
    val sector: Int? = null,
    val amount: Int = 0,
    val description: String? = null,
)
