/*
 * A property delegate that stores the bus's value and publishes it on every write; reads return
 * the stored value.
 */
package ru.brisarex.geo.mapssdk.eventbus

import kotlin.reflect.KProperty

/**
 * Keeps the bus's current value; every value set is delivered to the bus's subscribers.
 */
class ValueDelegate<T>(private var value: T, private val bus: BaseEventBus<T>) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    /**
     * There is no equality check, so writing the same value twice notifies subscribers twice. The
     * value is stored before notifying, so a read through this delegate during delivery returns
     * the new value.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        bus.notifySubscribers(value)
    }
}
