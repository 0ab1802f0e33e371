/*
 * Request that names by id the payment method to remove.
 */
package ru.cyvezo.transport.api.models.paymethod

data class PaymethodRemoveRequestBody(val id: String = "")
