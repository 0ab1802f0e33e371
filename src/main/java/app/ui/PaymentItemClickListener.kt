/*
 * Records whether the chosen way of paying continues in another app, then asks the parent to open
 * the payment screen.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.TransportCardFragment

/** A way of paying chosen, by [mode]: 0 a bank card, 1 SBP (the payment goes on in a bank app). The purchase is made next. */
class PaymentItemClickListener(private val fragment: PaymentSelectFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Set before openPay, so the payment screen already sees the flag.
        fragment.viewModel.returnedFromExternal = mode == 1
        (fragment.requireParentFragment() as TransportCardFragment).openPay()
    }
}
