/*
 * Status plus the VirtualCard an operation produced, or null.
 */
package ru.cyvezo.transport.api.models.operation

import ru.cyvezo.transport.virtualcard.VirtualCard

data class OperationCardResponse(val status: Int = 0, val data: VirtualCard? = null)
