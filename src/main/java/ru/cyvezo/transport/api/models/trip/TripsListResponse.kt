/*
 * A trips list reply: a status and its items, which are typed as operation items.
 */
package ru.cyvezo.transport.api.models.trip

import ru.cyvezo.transport.api.models.operation.OperationItem

data class TripsListResponse(val status: Int = 0, val data: List<OperationItem> = emptyList())
