/*
 * Status, id and type of a sector's operation, each nullable.
 */
package ru.cyvezo.transport.api.models.card

data class SectorOperationInfo(
    val operationStatus: Int? = null,
    val operationId: Int? = null,
    val operationType: Int? = null,
)
