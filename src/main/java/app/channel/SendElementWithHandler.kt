package app.channel

import card.mifare.UndeliveredElementHelper
import kotlinx.coroutines.CancellableContinuationImpl
import util.CardUtils

class SendElementWithHandler<E>(
    element: E,
    continuation: CancellableContinuationImpl<Unit>,
    val onUndeliveredElement: Function1<E, Unit>
) : SendElement<E>(continuation, element) {

    override fun D(): Boolean {
        if (!super.D()) return false
        // once removed, the element is handed to the undelivered-element handler
        callUndeliveredHandler()
        return true
    }

    override fun callUndeliveredHandler() {
        val context = continuation.context
        val exception =
            UndeliveredElementHelper.callUndelivered(onUndeliveredElement, element, null)
        exception?.let { CardUtils.handleCoroutineException(context, it) }
    }
}
