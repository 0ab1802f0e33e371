/*
 * Reads the switches that SessionHelper stores at login from the "features" group. Every read goes
 * to Settings, so a new login takes effect at once. Most switches default to on; the few with
 * false as their default stay off until the server sends them. Lists are stored as comma-separated
 * text and parsed again on each read.
 */
package card.mifare

import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.utils.Settings

/**
 * The region's feature switches, kept in the "features" preferences under the name of each switch; a switch
 * that was never set takes its default.
 */
object FeatureFlags {
    /**
     * The default applies only when the key was never stored: before any login, on("map") is true
     * and on("alt-payment", false) is false.
     */
    private fun on(key: String, def: Boolean = true) = Settings.getBoolean("features", key, def)

    /**
     * Held only in memory, so it starts false each time the process starts and is never stored.
     */
    var newsCacheAvailable = false

    /**
     * Each name reads exactly one key. Similar names such as isMapEnabled and isMapsEnabled read
     * different keys; syncEnabled is the only name that reads the same switch as another.
     */
    fun isEnabled() = on("enabled")
    fun isAuthEnabled() = on("auth")
    fun isHomeEnabled() = on("home")
    fun isMainEnabled() = on("main")
    fun isCardEnabled() = on("card")
    fun isTransportCardEnabled() = on("transport-card")
    fun isBalanceEnabled() = on("balance")
    fun isBalanceAccessible() = on("balance-accessible")
    fun isCardNumberInputEnabled() = on("card-number-input")
    fun isFavoritesEnabled() = on("favorites")
    fun isVirtualCardEnabled() = on("virtual-card")
    fun isVirtualCardsEnabled() = on("virtual-cards")
    fun isVirtualCardIssueEnabled() = on("virtual-card-issue")
    fun isRestoreAllowed() = on("virtual-card-restore")
    fun isServicesEnabled() = on("services")
    /**
     * This switch and the others with an explicit false default are off in any region whose login
     * never sent them.
     */
    fun isServicesAlwaysShown() = on("services-always-shown", false)
    fun isMapEnabled() = on("map")
    fun isMapsEnabled() = on("maps")
    fun isLocationEnabled() = on("location")
    fun isNewsEnabled() = on("news")
    fun isFaqEnabled() = on("faq")
    fun isHistoryEnabled() = on("history")
    fun isOperationsEnabled() = on("operations")
    fun isTripsEnabled() = on("trips")
    fun hasTripHistory() = on("trip-history")
    fun hasPaymentHistory() = on("payment-history")
    fun isPaymentHistoryEnabled() = on("payment-history-screen")
    fun isOrderHistoryEnabled() = on("order-history")
    fun isOrderDetailsEnabled() = on("order-details")
    fun isPaymentEnabled() = on("payment")
    fun isAltPaymentEnabled() = on("alt-payment", false)
    fun isPendingOperationsEnabled() = on("pending-operations")
    fun isPaymentsEnabled() = on("payments")
    fun isPaymentsBlocked() = on("payments-blocked", false)
    fun isPaymentsHidden() = on("payments-hidden", false)
    fun itemsEnabled() = on("items")
    fun itemsHidden() = on("items-hidden", false)
    fun canWriteByNfc() = on("nfc-write")
    fun readerCheckEnabled() = on("reader-check")
    fun isSyncEnabled() = on("sync")
    fun syncEnabled() = isSyncEnabled()

    /** The card sectors of the region's transport cards, as a comma-separated list under "sectors". */
    fun getSectorItems() = (Settings.getString("features", "sectors") ?: "1").split(",").map { SectorItem(it.trim().toInt()) }
    /**
     * Returns the same list as getSectorItems. Each entry must be an integer: "1, 3" gives sectors
     * 1 and 3, while an entry that is not a number makes toInt throw.
     */
    fun getSectors() = getSectorItems()

    /** The lengths a card number may have, as a comma-separated list under "card-number-lengths". */
    fun cardNumberLengths() = (Settings.getString("features", "card-number-lengths") ?: "16").split(",").mapNotNull { it.trim().toIntOrNull() }

    /** Whether one more card fits in the favourites, at most "favorites-max" of them. */
    fun canAddFavorite(list: List<FavoriteCardItem>) = list.size < Settings.getInt("features", "favorites-max", 10)

    /** Whether the favourites' list is dark. */
    fun getList() = on("list-dark", false)
}
