/*
 * Two read-only checks: the login state from AppConfig's store, and the demo-mode flag from
 * settings, which is false when unset.
 */
package prefs

import card.mifare.AppConfig
import ru.cyvezo.transport.utils.Settings

object UserPrefs {
    fun isLoggedIn() = AppConfig.AppConfigStore.isLoggedIn()

    fun isDemoMode() = Settings.getBoolean("settings", "demo-mode", false)
}
