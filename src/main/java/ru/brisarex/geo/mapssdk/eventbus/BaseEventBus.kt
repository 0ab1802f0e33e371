package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Базовый класс для реализации шины событий.
 * @property valueDelegate Хранит текущее значение и информирует подписчиков об изменении.
 * @property subscribers Перечень подписчиков.
 * @property subscribersToRemove Перечень подписчиков на удаление.
 * @property subscribersToAdd Перечень подписчиков на добавление.
 * @property callbackHandler Обработчик, через который доставляются события.
 */
abstract class BaseEventBus<T> internal constructor(
    private val callbackHandler: Handler,
    initialValue: T,
) : Subscribable<T> {

    private val subscribers = mutableSetOf<(T) -> Unit>()

    /**
     * The queues are concurrent sets, so subscribe and unsubscribe can be called while the applied
     * set is being changed elsewhere.
     */
    private val subscribersToRemove = Collections.newSetFromMap(ConcurrentHashMap<(T) -> Unit, Boolean>())
    private val subscribersToAdd = Collections.newSetFromMap(ConcurrentHashMap<(T) -> Unit, Boolean>())

    /**
     * Tasks posted to callbackHandler; they are cancelled together once the last applied
     * subscriber is removed.
     */
    private val pendingRunnables = Collections.synchronizedList(mutableListOf<Runnable>())

    private val valueDelegate = ValueDelegate(initialValue, this)

    var value by valueDelegate

    /**
     * Only queues the listener; it joins subscribers when applyAdditions runs. Adding the same
     * lambda instance twice keeps a single entry.
     */
    override fun subscribe(onEvent: (T) -> Unit) {
        subscribersToRemove -= onEvent
        subscribersToAdd += onEvent
    }


    /**
     * Only queues the listener; it must be the same instance that was subscribed, because a new
     * lambda does not match the stored one.
     */
    override fun unsubscribe(onEvent: (T) -> Unit) {
        subscribersToAdd -= onEvent
        subscribersToRemove += onEvent
    }

    /**
     * Called by valueDelegate on each new value: applies the queued changes, then posts the value to every
     * subscriber. A delivery still pending when its subscriber is queued for removal is dropped.
     */
    @Synchronized
    internal fun notifySubscribers(value: T) {
        applyAdditions()
        applyRemovals()
        subscribers.forEach { subscriber ->
            val runnable = object : Runnable {
                override fun run() {
                    pendingRunnables.remove(this)
                    if (subscriber !in subscribersToRemove) subscriber(value)
                }
            }
            pendingRunnables += runnable
            callbackHandler.post(runnable)
        }
    }

    private fun applyAdditions() {
        if (subscribersToAdd.isNotEmpty()) {
            subscribers += subscribersToAdd
            subscribersToAdd.clear()
        }
    }

    private fun applyRemovals() {
        if (subscribersToRemove.isNotEmpty()) {
            subscribers -= subscribersToRemove
            subscribersToRemove.clear()

            // Once nothing is left, pending deliveries are removed from the handler so that no
            // event fires after the last listener has gone.
            if (!hasSubscribers()) {
                pendingRunnables.forEach { callbackHandler.removeCallbacks(it) }
                pendingRunnables.clear()
            }
        }
    }

    /**
     * Counts queued additions as subscribers and leaves out queued removals, so a listener counts as
     * soon as it is added or removed.
     */
    @Synchronized
    fun hasSubscribers(): Boolean {
        return (subscribers - subscribersToRemove).isNotEmpty() || subscribersToAdd.isNotEmpty()
    }


}
