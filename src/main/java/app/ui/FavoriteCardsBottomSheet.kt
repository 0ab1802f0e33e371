/*
 * Builds every row eagerly in onCreateView, one inflated row per card added to a plain
 * LinearLayout, so no view is recycled. The two callbacks are public vars that default to no-ops.
 * Nothing happens on a tap until the creator assigns them. Each row reads the property when it is
 * tapped, so a callback reassigned after the view is built still takes effect.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * The user's favourite cards in a bottom sheet of theme [containerId]: a tap on a card goes to [onItemClick] (the
 * presenter removes it in the remove mode, [isRemove], or opens it), its "Remove" to [onDeleteCard]. The card
 * [cardNumber] (at [selectedId]) is marked.
 */
class FavoriteCardsBottomSheet(
    private val cards: List<FavoriteCardItem>,
    private val isDarkTheme: Boolean,
    private val cardNumber: String?,
    @Suppress("UNUSED_PARAMETER") cardName: String?,
    @Suppress("UNUSED_PARAMETER") selectedId: Int?,
    private val isRemove: Boolean,
    private val containerId: Int,
) : BottomSheetDialogFragment() {
    var onItemClick: (FavoriteCardItem) -> Unit = {}
    var onDeleteCard: (String) -> Unit = {}

    /**
     * The containerId constructor argument is used as the dialog's theme resource id.
     */
    override fun getTheme() = containerId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.favorite_cards_sheet, container, false)
        val list = view.findViewById<LinearLayout>(R.id.favoriteCards)
        // Passing a null theme reads the colour resource without resolving any theme attributes.
        if (isDarkTheme) view.setBackgroundColor(resources.getColor(R.color.favoriteSheetDarkColor, null))
        view.findViewById<TextView>(R.id.favoriteCardsTitle).setText(if (isRemove) R.string.favoriteCardsRemoveTitle else R.string.favoriteCardsTitle)
        for (card in cards) {
            val row = inflater.inflate(R.layout.favorite_card_sheet_row, list, false)
            row.findViewById<TextView>(R.id.favoriteCardNumber).apply {
                // Only the shown text is grouped. Comparisons and callbacks use the raw number.
                text = CardRepositories.grouped(card.number)
                // A row is selected only when its raw number equals cardNumber, so a null
                // cardNumber selects no row.
                isSelected = card.number == cardNumber
                setOnClickListener { onItemClick(card) }
            }
            // The remove button passes only the number, while a tap on the row passes the whole
            // item.
            row.findViewById<View>(R.id.favoriteCardRemove).setOnClickListener { onDeleteCard(card.number) }
            list.addView(row)
        }
        return view
    }
}
