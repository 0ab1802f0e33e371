package app.channel

import kotlin.coroutines.CoroutineContext
import util.CardUtils

class HandlerChannel<E>(
    parentContext: CoroutineContext,
    delegate: AbstractChannel<E>
) : CancellableChannel<E>(parentContext, delegate),
    HandlerSendChannel<E> {

    override fun a(): Boolean = super.a()

    override fun onCancelled(e: Throwable, handled: Boolean) {
        if (!delegate.close(e) && !handled) {
            CardUtils.handleCoroutineException(b, e)
        }
    }

    override fun w0(value: Unit) {
        delegate.close(null)
    }
}
