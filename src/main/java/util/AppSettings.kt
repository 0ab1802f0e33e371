/*
 * Reads virtual-card features from the features settings group. The pcard flag counts as enabled
 * when it is unset.
 */
package util

import ru.cyvezo.transport.utils.Settings

/** Regional settings of the virtual cards. */
object AppSettings {
    fun isPCardEnabled() = Settings.getBoolean("features", "pcard", true)

    /** The price of freezing a card, in kopecks. */
    fun getFreezePrice() = Settings.getInt("features", "freeze-price")
}
