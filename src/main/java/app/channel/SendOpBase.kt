package app.channel

import kotlinx.coroutines.internal.LockFreeLinkedListNode

abstract class SendOpBase<in E> : LockFreeLinkedListNode(), SendOp<E> {
    final override val result: Any get() = ChannelSymbols.OFFER_SUCCESS

    open fun onUndeliveredElement(element: E): Function1<Throwable, Unit>? = null

    abstract fun resumeReceiveClosed(closed: Closed<*>)
}
