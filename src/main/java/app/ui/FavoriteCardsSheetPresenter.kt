/*
 * Builds a FavoriteCardsBottomSheet, shows it through the given fragment manager and routes its
 * callbacks back to the parent view model. A card tap launches either a remove action or a select
 * action in the view model's scope, depending on isRemove. A delete request first asks for
 * confirmation in a MessageDialog built on the presenter's context. Only the most recently created
 * sheet is kept.
 */
package app.ui

import alerts.MessageDialog
import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.viewModelScope
import app.ui.faq.ActionClickListener
import card.mifare.FeatureFlags
import ru.cyvezo.transport.activity.ReviewNegativeListener
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R

class FavoriteCardsSheetPresenter(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    private val parentViewModel: FavoriteCardsViewModel,
    private val context: Context
) {
    private var bottomSheet: FavoriteCardsBottomSheet? = null
    /**
     * Exposes the constructor's view model under a public name without storing a second reference.
     */
    val viewModel: FavoriteCardsViewModel get() = parentViewModel

    fun showBottomSheet(
        cards: List<FavoriteCardItem>,
        cardNumber: String?,
        cardName: String?,
        selectedId: Int?,
        isRemove: Boolean
    ) {
        // If an earlier sheet is still visible, it is dismissed before the field is overwritten,
        // so repeated calls do not stack sheets. A hidden earlier sheet is simply dropped.
        bottomSheet
            ?.takeIf { it.isVisible }
            ?.dismiss()

        val isDark = FeatureFlags.getList()
        bottomSheet = FavoriteCardsBottomSheet(
            cards = cards,
            isDarkTheme = isDark,
            cardNumber = cardNumber,
            cardName = cardName,
            selectedId = selectedId,
            isRemove = isRemove,
            containerId = containerId
        ).apply {
            // isRemove is captured from this call, so every tap on this sheet takes the same
            // branch. The action runs in viewModelScope, so dismissing the sheet does not cancel
            // it.
            onItemClick = { favoriteCard ->
                if (isRemove) {
                    parentViewModel.viewModelScope.launch(block = RemoveFavoriteAction(parentViewModel, favoriteCard))
                } else {
                    parentViewModel.viewModelScope.launch(block = SelectFavoriteAction(parentViewModel, favoriteCard))
                }
            }
            onDeleteCard = { cardNumber ->
                // Контекст презентера, а не фрагмента-шторки
                val context = this@FavoriteCardsSheetPresenter.context
                MessageDialog(context).apply {
                    setCancelable(true)
                    // The regex splits the number into groups of three with a space after each
                    // group, then trims the end. For example, "1234567" becomes "123 456 7".
                    setMessage(
                        String.format(
                            context.getString(R.string.favoriteCardDeleteDialogMessage),
                            cardNumber.replace(Regex("..."), "$0 ").trim()
                        )
                    )
                    // The positive listener gets this presenter, the card number and the dialog
                    // itself, while the negative listener gets only the dialog.
                    setPositiveButton(
                        context.getString(R.string.favoriteCardDeleteDialogPositive),
                        ActionClickListener(this@FavoriteCardsSheetPresenter, cardNumber, this, 3),
                        null
                    )
                    setNegativeButton(
                        context.getString(R.string.favoriteCardDeleteDialogNegative),
                        ReviewNegativeListener(this, 4),
                        null
                    )
                    show()
                }
            }
        }

        // The sheet is added under a fixed tag. Only the instance held in bottomSheet can later be
        // dismissed by this presenter.
        bottomSheet?.show(fragmentManager, "FavoriteBottomSheetDialogFragment")
    }
}
