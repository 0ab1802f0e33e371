/*
 * ensureSession is what the other helpers call. It reuses the session that CardCipher holds or
 * calls refreshSession, which logs in and stores the token, the AES key and the feature switches.
 * A failed login returns its HTTP code or status and leaves the held session and switches as they
 * were.
 */
package card.helpers

import card.mifare.AppConfig
import card.mifare.Base64Codec
import card.mifare.CardCipher
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.session.LoginRequestBody
import ru.cyvezo.transport.utils.Settings

/**
 * Opens the server session that signed calls need: the login gives the token and the key that CardCipher holds,
 * and the region's feature switches, which are kept for FeatureFlags.
 */
class SessionHelper(private val apiService: ApiService) {

    /**
     * force skips the check. Otherwise both the token and the key must be present; a token alone
     * still leads to a new login.
     */
    suspend fun ensureSession(force: Boolean): ApiResponse<Unit> =
        if (!force && CardCipher.keyAlias != null && CardCipher.key != null) ApiResponse.result(0) else refreshSession()

    /** A device that the server gave a public key ([AppConfig.publicKey]) signs in with its [deviceId] and that key. */
    suspend fun refreshSession(deviceId: String = AppConfig.currentDeviceId, publicKey: String? = null): ApiResponse<Unit> {
        val response = apiService.login(AppConfig.clientId, LoginRequestBody(AppConfig.userId, deviceId, publicKey))
        if (!response.isSuccessful) return ApiResponse.result(response.code())
        val login = response.body()!!
        if (login.status != 0) return ApiResponse.result(login.status)
        CardCipher.keyAlias = login.token
        CardCipher.key = Base64Codec.decode(login.key!!)
        // Boolean switches are stored as booleans and anything else as its text, so lists such as
        // sectors are read back with getString.
        login.features?.forEach { (name, value) ->
            if (value is Boolean) Settings.putBoolean("features", name, value) else Settings.putString("features", name, value.toString())
        }
        return ApiResponse.result(0)
    }
}
