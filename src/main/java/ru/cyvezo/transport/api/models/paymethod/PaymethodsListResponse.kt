/*
 * Status plus the list of payment methods, empty by default.
 */
package ru.cyvezo.transport.api.models.paymethod

data class PaymethodsListResponse(
    val status: Int = 0,
    val data: List<PaymethodItem> = emptyList(),
)
