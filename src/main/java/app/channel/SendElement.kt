package app.channel

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.f0_2
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

open class SendElement<E>(
    continuation: CancellableContinuationImpl<Unit>,
    override val element: E
) : SendElementBase() {

    val continuation: CancellableContinuation<Unit> = continuation

    override fun onCancelled() {
        continuation.g()
    }

    override fun resumeClosed(closed: Closed<*>) {
        continuation.resumeWithException(closed.closeCause ?: ClosedChannelException("Channel was closed"))
    }

    override fun tryResumeSend(desc: LockFreeLinkedListNode.c_2?): Symbol? {
        continuation.tryResume(Unit, desc?.c) ?: return null
        desc?.d()
        return kotlinx.coroutines.l_2.a
    }

    override fun toString(): String = "${javaClass.simpleName}@${f0_2.b(this)}($element)"
}
