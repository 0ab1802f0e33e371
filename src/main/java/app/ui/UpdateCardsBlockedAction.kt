/*
 * Rebuilds the locked state of every stored virtual card and publishes it to the view model's
 * cardFlags, mapping each card id to App.isCardLocked.
 */
package app.ui

import android.content.Context
import card.mifare.AppConfig
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys

class UpdateCardsBlockedAction(private val viewModel: VirtualCardViewModel) {
    fun invoke() {
        val cardFlags = HashMap<String, Boolean>()
        val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
            AppConfig.region,
            AppConfig.whiteLabel
        )
        // The regional preferences hold ids joined by "|". A missing key yields an empty list, so
        // an empty map is published, and duplicate ids share one entry.
        val cardList = (App.getContext().getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
            .getString("virtual-card-user-set", null)
            ?.split("|") ?: emptyList()).toMutableList()
        cardList.forEach {
            cardFlags[it] = App.isCardLocked(it)
        }
        viewModel.cardFlags.value = cardFlags
    }
}
