/*
 * Dispatches taps on the balance screen by code, reaching the card through the fragment's shared
 * view model.
 */
package app.ui

import alerts.MessageDialog
import android.view.View
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.ReviewNegativeListener
import ru.cyvezo.transport.activity.TransportCardFragment

/** The balance screen's clicks, by [code]: 0 the card's history, 1 its trips, 2 the star of a card to keep, 3 the star of a kept card (asks first). */
class ActionClickListener(private val code: Int, private val owner: CardBalanceFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Read on each tap, so the card shown now is the one used.
        val number = owner.sharedViewModel.cardNumber
        // Codes outside 0–3 do nothing.
        when (code) {
            0 -> owner.openOperation(null)
            // The parent must be a TransportCardFragment, or the cast throws.
            1 -> (owner.requireParentFragment() as TransportCardFragment).openCardOperations(true)
            2 -> owner.favoriteViewModel.addFavorite(number)
            3 -> MessageDialog(owner.requireContext()).apply {
                setCancelable(true)
                // The number in groups of three, e.g. 123456789 as 123 456 789.
                setMessage(owner.getString(R.string.favoriteCardDeleteDialogMessage, CardRepositories.grouped(number)))
                // The faq package's ActionClickListener, a different class, given the dialog and
                // the number.
                setPositiveButton(owner.getString(R.string.favoriteCardDeleteDialogPositive), app.ui.faq.ActionClickListener(owner, number, this, 1), null)
                setNegativeButton(owner.getString(R.string.favoriteCardDeleteDialogNegative), ReviewNegativeListener(this, 4), null)
                show()
            }
        }
    }
}
