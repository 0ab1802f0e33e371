/*
 * Bottom sheets for the virtual card screens share one layout: VirtualCardInfoSheet inflates it,
 * wires the close button and then hands the colour strip, title, text and action views to fill,
 * which each subclass overrides with its own content. FirstBannerSheet leads to the issue flow in
 * NewMainActivity. VirtualCardContinueSheet reads the result kept in the activity-scoped
 * SharedVirtualCardIssueViewModel. VirtualCardHolder builds a CardSheet from a card key by asking
 * VirtualCardViewModel for its serial and status.
 */
package app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import card.mifare.FeatureFlags
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/** A bottom sheet of the virtual card screens in the theme [themeId]: a colour strip, a title, a text and an action. */
open class VirtualCardInfoSheet(private val themeId: Int = 0) : BaseBottomSheetFragment(0, 1) {
    /**
     * Does nothing here, so a plain sheet shows the layout as inflated; subclasses fill the views
     * once, during onCreateView.
     */
    open fun fill(color: View, title: TextView, text: TextView, action: Button) {
    }

    override fun getTheme() = themeId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.virtual_card_sheet, container, false).also { view ->
            root = view
            // root and close belong to the base sheet and are set before fill is called.
            close = view.findViewById(R.id.close)
            close.setOnClickListener { dismiss() }
            fill(view.findViewById(R.id.virtualCardSheetColor), view.findViewById(R.id.virtualCardSheetTitle),
                view.findViewById(R.id.virtualCardSheetText), view.findViewById(R.id.virtualCardSheetAction))
        }
}

/** The new-card page's sheet: what a virtual card is, and the way to get one. */
class FirstBannerSheet(themeId: Int = 0) : VirtualCardInfoSheet(themeId) {
    override fun fill(color: View, title: TextView, text: TextView, action: Button) {
        title.setText(R.string.virtualCardFirstBannerTitle)
        text.setText(R.string.virtualCardFirstBannerText)
        // The action keeps the layout's own visibility unless issuing is enabled; its text and
        // click are set either way.
        if (FeatureFlags.isVirtualCardIssueEnabled()) action.visibility = View.VISIBLE
        action.setText(R.string.virtualCardFirstBannerAction)
        action.setOnClickListener {
            dismiss()
            (activity as? NewMainActivity)?.openVirtualCardIssue()
        }
    }
}

/** The sheet after an issue: the new card's number, PIN and colour from SharedVirtualCardIssueViewModel. */
class VirtualCardContinueSheet(themeId: Int = 0) : VirtualCardInfoSheet(themeId) {
    /**
     * activityViewModels gives the instance shared with the activity, so the sheet sees the card
     * data stored there.
     */
    private val issue: SharedVirtualCardIssueViewModel by activityViewModels()

    override fun fill(color: View, title: TextView, text: TextView, action: Button) {
        title.setText(R.string.virtualCardContinueTitle)
        text.text = getString(R.string.virtualCardContinueText, issue.cardName, issue.cardPin)
        // The strip is shown only when a colour was stored; its default string goes through
        // Color.parseColor.
        issue.cardColor?.let {
            color.visibility = View.VISIBLE
            color.setBackgroundColor(Color.parseColor(it.default))
        }
    }
}

/** Shows a card's sheet (its name, number and status in its colour) on [fragmentManager]. */
class VirtualCardHolder(
    private val fragmentManager: FragmentManager,
    private val themeId: Int,
    val viewModel: VirtualCardViewModel,
    @Suppress("UNUSED_PARAMETER") context: android.content.Context,
) {
    fun show(cardKey: String, @Suppress("UNUSED_PARAMETER") image: String, info: VirtualCardVisualInfo) {
        CardSheet(themeId, info, viewModel.findSerialByCid(cardKey), viewModel.getCardStatus(cardKey)).show(fragmentManager, "VirtualCardHolder")
    }

    /**
     * Every parameter has a default, so the sheet also has the no-argument constructor a fragment
     * is recreated with; such a sheet has no info, an empty number and status 0.
     */
    class CardSheet(themeId: Int = 0, private val info: VirtualCardVisualInfo? = null, private val number: String = "", private val status: Int = 0) :
        VirtualCardInfoSheet(themeId) {
        override fun fill(color: View, title: TextView, text: TextView, action: Button) {
            title.text = info?.name
            text.text = getString(R.string.virtualCardHolderText, number, status)
            // A colour of 0 counts as none and leaves the strip hidden.
            if (info?.color != null && info.color != 0) {
                color.visibility = View.VISIBLE
                color.setBackgroundColor(info.color)
            }
        }
    }
}
