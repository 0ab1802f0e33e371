/*
 * Reads and writes the region, user and device values in the "settings" group of Settings on every
 * access, so nothing is cached in memory. The sign-in and feature checks are derived from the
 * stored public key, the user id and FeatureFlags.
 */
package card.mifare

import java.util.UUID
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.utils.Settings

/**
 * The chosen region and the signed-in user, kept in the "settings" preferences. The region id is the first path
 * segment of every server call; region and user together name the preferences file of the user's virtual cards,
 * which callers reach under several names.
 */
object AppConfig {
    private const val GROUP = "settings"

    /**
     * Falls back to the build's REGION_ID until a region is saved. putInt takes the value first,
     * before the group and the key.
     */
    var regionId: Int
        get() = Settings.getInt(GROUP, "region", BuildConfig.REGION_ID)
        set(value) = Settings.putInt(value, GROUP, "region")

    /** 0 while no user is signed in. */
    var userId: Int
        get() = Settings.getInt(GROUP, "user-id")
        set(value) = Settings.putInt(value, GROUP, "user-id")

    /**
     * These seven names all return regionId, and the four after them return userId; none of them
     * stores a value of its own.
     */
    val clientId get() = regionId
    val region get() = regionId
    val regionalKey get() = regionId
    val regionCode get() = regionId
    val regionKey get() = regionId
    val regionalSettingsKey get() = regionId
    val appVariant get() = regionId
    val whiteLabel get() = userId
    val regionalSuffix get() = userId
    val groupCode get() = userId
    val group get() = userId

    /** The public key the server gave this device; the background card check signs in with it. */
    val publicKey: String? get() = Settings.getString(GROUP, "public-key")

    /**
     * Made only once: the first read stores a random UUID, and every later read returns that
     * stored id.
     */
    val currentDeviceId: String
        get() = Settings.getString(GROUP, "device-id")
            ?: UUID.randomUUID().toString().also { Settings.putString(GROUP, "device-id", it) }

    /** Whether this region has user accounts (sign-in, sessions that can be refreshed). */
    fun isEnabled() = FeatureFlags.isAuthEnabled()

    /**
     * True from the moment a public key has been stored.
     */
    fun credentialsRequired() = publicKey != null

    fun virtualCardsAvailable() = FeatureFlags.isVirtualCardsEnabled()

    object AppConfigStore {
        fun isAuthorized() = userId != 0

        fun isLoggedIn() = isAuthorized()

        fun getEmail(): String? = Settings.getString(GROUP, "email")
    }
}
