/*
 * Reads the region and user from AppConfig on every access. Keeps the first-launch and PIN flags
 * in the settings file through Settings.
 */
package helpers

import card.mifare.AppConfig
import card.mifare.CardCipher
import ru.cyvezo.transport.utils.Settings

/** The user's session as the main screen sees it: region, user, PIN and the session key. */
object Session {
    val region get() = AppConfig.region
    val userId get() = AppConfig.userId

    /**
     * Reads as true until false is stored.
     */
    var firstLaunch: Boolean
        get() = Settings.getBoolean("settings", "first-launch", true)
        set(value) = Settings.putBoolean("settings", "first-launch", value)

    fun isRegistered() = AppConfig.AppConfigStore.isAuthorized()

    fun setPinEnabled(enabled: Boolean) = Settings.putBoolean("settings", "pin-enabled", enabled)

    fun encryptionKey(): ByteArray? = CardCipher.key

    /** Signs the user out: the user, the e-mail and the session token and key are dropped. */
    fun clear() {
        AppConfig.userId = 0
        // Only the e-mail is removed from settings; first-launch and pin-enabled keep their
        // values.
        Settings.remove("settings", "email")
        CardCipher.keyAlias = null
        // Once the key is null, encryptionKey returns null, and saveDeeplinkOperation throws until
        // a new key is set.
        CardCipher.key = null
    }
}
