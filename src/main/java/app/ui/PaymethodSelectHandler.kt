/*
 * Callback for a chosen payment method; as a fun interface it can be given as a lambda.
 */
package app.ui

import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

/** Told which saved payment method was chosen. */
fun interface PaymethodSelectHandler {
    fun onPaymethodSelected(item: PaymethodItem, paymethodId: Int)
}
