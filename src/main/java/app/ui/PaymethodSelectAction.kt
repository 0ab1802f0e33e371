/*
 * Adapts a payment-method selection handler to a two-argument function, forwarding the item and
 * its id unchanged.
 */
package app.ui

import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

class PaymethodSelectAction(
    private val listener: PaymethodSelectHandler
) : Function2<PaymethodItem, Int, Unit> {
    override operator fun invoke(item: PaymethodItem, paymethodId: Int) {
        listener.onPaymethodSelected(item, paymethodId)
    }
}
