/*
 * A payment method, known by an optional string id.
 */
package ru.cyvezo.transport.api.models.paymethod

data class PaymethodItem(val id: String? = null)
