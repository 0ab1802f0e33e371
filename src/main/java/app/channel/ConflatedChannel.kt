package app.channel

import card.mifare.UndeliveredElementHelper
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.selects.SelectInstance
import kotlinx.coroutines.selects.e_2

class ConflatedChannel<E>(onUndeliveredElement: Function1<E, Unit>?) : AbstractChannel<E>(onUndeliveredElement) {
    val lock: ReentrantLock = ReentrantLock()

    var value: Any? = ChannelSymbols.EMPTY

    override val isEmpty: Boolean
        get() {
            this.lock.lock()
            return try {
                this.value === ChannelSymbols.EMPTY
            } finally {
                this.lock.unlock()
            }
        }

    override val isBufferAlwaysEmpty: Boolean get() = false

    override fun enqueueReceive(receive: SendOpBase<E>): Boolean {
        this.lock.lock()
        return try {
            super.enqueueReceive(receive)
        } finally {
            this.lock.unlock()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun offerInternal(element: E): Any? {
        val receive: SendOp<E>
        this.lock.lock()
        try {
            val closed = closedForSend()
            if (closed != null) {
                return closed
            }
            var found: SendOp<E>? = null
            if (value === ChannelSymbols.EMPTY) {
                while (true) {
                    val next = takeReceive() ?: break
                    // Closed takes precedence
                    if (next is Closed<*>) return next
                    if (next.tryResume(element) != null) {
                        found = next
                        break
                    }
                }
            }
            if (found == null) {
                val previous = value
                var undelivered: UndeliveredElementException? = null
                if (previous !== ChannelSymbols.EMPTY) {
                    onUndeliveredElement?.let {
                        undelivered = UndeliveredElementHelper.callUndelivered(it, previous as E, null)
                    }
                }
                value = element
                undelivered?.let { throw it }
                return ChannelSymbols.OFFER_SUCCESS
            }
            receive = found
        } finally {
            this.lock.unlock()
        }
        receive.completeResume(element)
        return receive.result
    }

    override fun pollInternal(): Any? {
        val previous: Any?
        this.lock.lock()
        try {
            previous = value
            if (previous === ChannelSymbols.EMPTY) {
                val closed = closedForSend()
                return closed ?: ChannelSymbols.POLL_FAILED
            }
            value = ChannelSymbols.EMPTY
        } finally {
            this.lock.unlock()
        }
        return previous
    }

    override fun pollSelectInternal(select: SelectInstance<*>): Any? {
        val previous: Any?
        this.lock.lock()
        try {
            if (value === ChannelSymbols.EMPTY) {
                val closed = closedForSend()
                return closed ?: ChannelSymbols.POLL_FAILED
            }
            if (!select.j()) {
                return e_2.b
            }
            previous = value
            value = ChannelSymbols.EMPTY
        } finally {
            this.lock.unlock()
        }
        return previous
    }

    override val isBufferFull: Boolean get() = false

    @Suppress("UNCHECKED_CAST")
    override fun closeImpl(closed: Boolean) {
        this.lock.lock()
        var undelivered: UndeliveredElementException? = null
        try {
            val previous = value
            if (previous !== ChannelSymbols.EMPTY) {
                onUndeliveredElement?.let {
                    undelivered = UndeliveredElementHelper.callUndelivered(it, previous as E, null)
                }
            }
            value = ChannelSymbols.EMPTY
        } finally {
            this.lock.unlock()
        }

        super.closeImpl(closed)

        undelivered?.let { throw it }
    }

    override val isFull: Boolean get() = false

    override fun describe(): String {
        this.lock.lock()
        return try {
            "(value=$value)"
        } finally {
            this.lock.unlock()
        }
    }
}
