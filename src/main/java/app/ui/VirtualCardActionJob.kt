/*
 * Removes one card id from the "|"-joined set stored in the regional virtual-card preferences;
 * mode 0 is MODE_PRIVATE.
 */
package app.ui

import card.mifare.AppConfig
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

/** Takes the virtual card [vid] off this phone's card set. */
@Suppress("RedundantSuspendModifier")
suspend fun VirtualCardActionJob(vid: String) {
    val prefs = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel), 0)
    // Only the first match is dropped: "a|b|c" without "b" becomes "a|c", and an id that is not in
    // the set leaves it as it was.
    val cards = prefs.getString("virtual-card-user-set", null)?.split("|").orEmpty() - vid
    prefs.edit().putString("virtual-card-user-set", cards.joinToString("|")).apply()
}
