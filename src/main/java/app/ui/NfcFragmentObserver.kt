/*
 * Reacts to LiveData changes from the card screen's view models, with one class serving all of
 * them through the kind fixed at construction. Values arrive untyped and each branch casts them to
 * what its LiveData carries, so an instance registered with the wrong kind fails at the cast. The
 * code-8 branch needs a non-null Int and puts it into the cardReadErrorCode text.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import errors.ErrorResult
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * The card screen's observers of its view models, by [kind]: 0 the waiting operation's bar, 1 its write done, 2 the
 * check's results (the card opens), 3 a failed write, 4 a favourite card picked, 5 the tapped card, 6 an error of the
 * check, 7 the user's cards, 8 the check's error code, 9 the picture's state.
 */
class NfcFragmentObserver(private val fragment: NfcCardFragment, private val kind: Int) : Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        val model = fragment.cardNfcViewModel
        when (kind) {
            0, 1, 3 -> {
                // A null text returns before the bar is touched, so the bar keeps its current
                // state; only a non-null text makes it visible.
                fragment.operationMessageText.text = value as String? ?: return
                fragment.operationMessageFrame.visibility = View.VISIBLE
            }
            2 -> {
                // A null map is ignored. Missing sector operations are passed as empty, and the
                // status goes back to idle after the card is opened but before the parent switches
                // to the balance.
                val results = value as Map<Int, CardCheckResult>? ?: return
                fragment.sharedCardInfoViewModel.openCard(model.card.value, results, model.sectorOperations.value.orEmpty())
                model.status.value = NfcCardFragment.STATE_IDLE
                (fragment.requireParentFragment() as TransportCardFragment).openBalance()
            }
            4 -> {
                val card = value as FavoriteCardItem? ?: return
                // The selection is cleared before navigating; if a null value reaches this branch
                // later, it returns at once.
                fragment.favoriteCardsViewModel.selectedCard.value = null
                (fragment.requireParentFragment() as TransportCardFragment).openCardNumber(card.number)
            }
            5 -> fragment.sharedCardInfoViewModel.sessionCard = model.card.value
            6 -> (value as ErrorResult?)?.let { (fragment.requireActivity() as NewMainActivity).handleError(it.error as? Exception ?: Exception(it.error)) }
            7 -> fragment.sharedCardInfoViewModel.favorites.value = value as List<FavoriteCardItem>?
            8 -> (fragment.requireActivity() as NewMainActivity).showSnackbar(0, fragment.getString(R.string.cardReadErrorCode, value as Int))
            9 -> fragment.setState(value as Int)
        }
    }
}
