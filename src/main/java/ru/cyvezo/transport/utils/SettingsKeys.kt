/*
 * Builds preference file names from ids: region 5 gives settings-5, and region 5 with user 12
 * gives virtual-cards-5-12.
 */
package ru.cyvezo.transport.utils

/** Names of the SharedPreferences files kept per region, and per region and user for the virtual cards. */
object SettingsKeys {
    fun getRegionalSettingsGroupName(region: Int): String = "settings-$region"

    fun getRegionalVCardGroupName(region: Int, userId: Int): String = "virtual-cards-$region-$userId"
}
