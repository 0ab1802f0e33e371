/*
 * Updates the card balance screen from several LiveData, chosen by the code fixed at construction;
 * each branch casts the value to its own type, so a code paired with the wrong LiveData fails at
 * the cast.
 */
package app.ui

import androidx.lifecycle.Observer
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * The balance screen's observers, by [code]: 0 the user's cards (the trips item), 1 whether history can be shown,
 * 2 a sector's pending operation as the server knows it (its sheet shows, or closes when the server can't say),
 * 3/4 the favourites changed (the menu is redrawn), 5 the favourites (the star).
 */
class ObserverCallback(private val code: Int, private val owner: CardBalanceFragment) : Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        when (code) {
            // A null or empty list hides the trips item, and the ?. skips the change while the
            // menu item does not exist yet.
            0 -> owner.tripsMenuItem?.isVisible = !(value as List<*>?).isNullOrEmpty()
            1 -> owner.historyMenuItem?.isVisible = value == true
            2 -> {
                // The pair itself must be non-null. sectorInfos is updated before the task is
                // posted, so the entry is already there when the posted task runs.
                val (sector, info) = value as Pair<Int, SectorOperationInfo?>
                if (info != null) {
                    owner.sharedViewModel.sectorInfos[sector] = info
                    owner.balancePager.post(SectorDialogTask(owner, sector))
                } else {
                    owner.balancePager.post(SectorDialogTask(sector, owner))
                }
            }
            // invalidateOptionsMenu makes the activity rebuild its menu, so the items reflect the
            // changed favourites.
            3, 4 -> owner.activity?.invalidateOptionsMenu()
            5 -> {
                owner.sharedViewModel.favorites.value = value as List<FavoriteCardItem>?
                owner.updateCardAppearance()
            }
        }
    }
}
