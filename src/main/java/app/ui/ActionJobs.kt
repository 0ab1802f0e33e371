package app.ui

import card.helpers.SessionHelper
import card.mifare.AppConfig
import card.mifare.CardCipher
import errors.ApiException
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.app.AppRemoveRequestBody
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodRemoveRequestBody
import ru.cyvezo.transport.utils.SettingsKeys
import util.CardUtils

/** Removes the linked device or app [id] from the user's account. */
suspend fun DeviceActionJob(id: String) {
    val api = ApiClient.apiService()
    SessionHelper(api).ensureSession(false)
    val status = api.removeApp(AppConfig.region, CardCipher.keyAlias!!, CardUtils.hash("${AppConfig.region}"), AppRemoveRequestBody(id)).body()?.status
    if (status != 0) throw ApiException(status ?: -2)
}

/** Removes the saved payment method [item] from the user's account. */
suspend fun PaymethodActionJob(item: PaymethodItem) {
    val api = ApiClient.apiService()
    SessionHelper(api).ensureSession(false)
    val status = api.removePaymethod(AppConfig.region, CardCipher.keyAlias!!, CardUtils.hash("${AppConfig.region}"), PaymethodRemoveRequestBody(item.id ?: "")).body()?.status
    if (status != 0) throw ApiException(status ?: -2)
}

/** Takes the virtual card [vid] off this phone's card set. */
@Suppress("RedundantSuspendModifier")
suspend fun VirtualCardActionJob(vid: String) {
    val prefs = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel), 0)
    val cards = prefs.getString("virtual-card-user-set", null)?.split("|").orEmpty() - vid
    prefs.edit().putString("virtual-card-user-set", cards.joinToString("|")).apply()
}
