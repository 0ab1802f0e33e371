/*
 * One Observer class serves every LiveData of the card number screen, and the kind given at
 * construction picks the branch. Each observe call must pair a LiveData with the kind whose cast
 * matches its value type. Every branch works directly on the fragment's views and view models on
 * the main thread, where LiveData delivers. Kind 13 reuses kind 14 to redraw the favourites.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import errors.ErrorResult
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * The card number screen's observers, by [kind]: 0/7/9/10 a virtual card's activation (progress shows while it
 * runs), 1 a number of a length not allowed, 2 the card checked by its number (its balance opens), 3/4/5 errors,
 * 6 the check runs, 8 the number is complete, 11 digits typed (the action icon clears, else scans), 12 a number to
 * type in, 13 a favourite removed, 14 the favourites (listed under the field; a tap checks one).
 */
class LiveDataObserver(private val fragment: CardNumberFragment, private val kind: Int) : Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        with(fragment) {
            when (kind) {
                0, 9 -> loadIndicator.visibility = View.VISIBLE
                7, 10 -> loadIndicator.visibility = View.GONE
                // Only true shows the error; false or null leaves the field as it is.
                1 -> if (value == true) showCardNumberError(true)
                2 -> {
                    // A null map stops the branch before any shared state is touched.
                    val results = value as Map<Int, CardCheckResult>? ?: return
                    cardNumberViewModel.copyPrepared.value = null
                    // Only sectors whose options have sync 1 get an entry, each with status 18 and
                    // the active operation's id and type, or nulls when there is none. For
                    // example, {0: sync 1 with operation 42, 1: sync 0} gives only {0: (18, 42,
                    // its type)}. The filter has already matched options, so the !! cannot be
                    // reached with null.
                    val infos = results.filterValues { it.options?.sync == 1 }
                        .mapValues { SectorOperationInfo(18, it.value.options!!.activeOperation?.id, it.value.options!!.activeOperation?.type) }
                    // The reset comes first, so the shared card state holds only this check when
                    // the balance screen opens.
                    sharedCardInfoViewModel.reset()
                    sharedCardInfoViewModel.openCard(null, results, infos)
                    (requireParentFragment() as TransportCardFragment).openBalance()
                }
                // Any error value that is not an Exception is wrapped in one, so handleError
                // always gets an Exception; a null value does nothing.
                3, 4, 5 -> (value as ErrorResult?)?.let { (requireActivity() as NewMainActivity).handleError(it.error as? Exception ?: Exception(it.error)) }
                6 -> {
                    loadIndicator.visibility = if (value == true) View.VISIBLE else View.GONE
                    // The button stays disabled while the check runs, so a second check cannot be
                    // started from it meanwhile.
                    buttonBalance.isEnabled = value != true
                }
                8 -> imageBalance.visibility = if (value == true) View.VISIBLE else View.INVISIBLE
                11 -> imageAction.setImageResource(if (value == true) R.drawable.ic_number_clear else R.drawable.ic_number_scan)
                12 -> cardNumberEditText.setText(value as String)
                // Redraws the current favourites through the kind 14 branch; nothing happens until
                // they have loaded.
                13 -> favoriteCardsViewModel.favorites.value?.let { LiveDataObserver(this, 14).onChanged(it) }
                14 -> {
                    // The list is kept on the fragment because the long-press sheet receives it
                    // together with the row's index.
                    favoriteCards = value as List<FavoriteCardItem>? ?: emptyList()
                    // Rows are rebuilt from scratch on every change, so removed cards leave no
                    // stale rows.
                    favoriteList.removeAllViews()
                    favoriteCards.forEachIndexed { index, card ->
                        val row = layoutInflater.inflate(R.layout.favorite_card_row, favoriteList, false) as TextView
                        row.text = CardRepositories.grouped(card.number)
                        row.setOnClickListener {
                            // The number is put into copyData before checkNumber runs, so the
                            // check uses the tapped card.
                            cardNumberViewModel.copyData.value = card.number
                            cardNumberViewModel.checkNumber()
                        }
                        row.setOnLongClickListener {
                            favoriteCardsAdapter.showBottomSheet(favoriteCards, card.number, null, index, true)
                            // Returning true consumes the long press, so no click follows it.
                            true
                        }
                        favoriteList.addView(row)
                    }
                }
            }
        }
    }
}
