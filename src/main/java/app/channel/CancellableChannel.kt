package app.channel

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.JobCancellationException
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.selects.SelectClause1

open class CancellableChannel<E>(
    parentContext: CoroutineContext,
    delegate: AbstractChannel<E>
) :
    AbstractCoroutine<Unit>(parentContext, true), Channel<E> {

    val delegate: Channel<E> = delegate

    final override val onSend: SelectClause1<ChannelResult<E>>
        get() = delegate.onSend

    final override suspend fun send(element: E) = delegate.send(element)

    final override suspend fun receive(): ChannelResult<E> = delegate.receive()

    final override fun offer(element: E): Any? = delegate.offer(element)

    final override fun cancel(cause: CancellationException?) {
        val state = R()
        if (state is CompletedExceptionally || (state is JobSupport.Finishing && state.d())) {
            return
        }
        val ce = cause ?: JobCancellationException(C(), null, this)
        x(ce)
    }

    final override fun x(cause: CancellationException) {
        delegate.cancel(cause)
        w(cause)
    }

    final override fun close(cause: Throwable?): Boolean = delegate.close(cause)
}
