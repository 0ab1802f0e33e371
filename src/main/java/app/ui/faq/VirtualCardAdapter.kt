/*
 * Keeps the pager's pages as a list of keys: the stored card keys in order, then the literal "new"
 * when withNewCard. Binding looks each key up in the card worker for name and colour, asks App for
 * its lock state, and sends taps to the callback fields. reloadItems swaps the list and leaves
 * redrawing to onDataUpdated, since the adapter itself sends no change notice.
 */
package app.ui.faq

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.PCardInfoHelper
import util.AppSettings

/**
 * The pages of the virtual card pager: one per card on the phone (its vid as key), then, [withNewCard], the "new" page
 * that leads to a new or restored card. A tap on a card, its edit or personal-data button and on the new page go to
 * the callbacks; [reloadItems] takes the cards again from the phone's store.
 */
class VirtualCardAdapter(
    private val context: Context,
    private val withNewCard: Boolean,
    cards: Collection<String>?,
    @Suppress("UNUSED_PARAMETER") fullMode: Boolean,
) : RecyclerView.Adapter<VirtualCardAdapter.Page>() {
    /**
     * A null collection counts as no cards, so only the new page, if any, remains.
     */
    private var keys = keys(cards.orEmpty())

    var onNewCardClick: (Any?) -> Unit = {}
    var onLayoutChanged: (Any?) -> Unit = {}
    var onCardClick: (String) -> Unit = {}
    var onEditClick: (String?) -> Unit = {}
    var onPCardClick: (String?) -> Unit = {}
    var onDataUpdated: (Any?) -> Unit = {}

    class Page(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.virtualCardNumber)
        val state: TextView = view.findViewById(R.id.virtualCardState)
        val edit: View = view.findViewById(R.id.virtualCardEdit)
        val details: View = view.findViewById(R.id.virtualCardDetails)
    }

    private fun keys(cards: Collection<String>) = cards.toList() + if (withNewCard) listOf("new") else emptyList()

    /**
     * Maps a pager position back to its key; with two cards and withNewCard, position 2 gives
     * "new".
     */
    fun getCardKey(position: Int) = keys[position]

    fun reloadItems() {
        keys = keys(CityExport.instance.cardWorker().getUserCardsList())
        onDataUpdated(null)
    }

    override fun getItemCount() = keys.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Page(LayoutInflater.from(context).inflate(R.layout.item_virtual_card, parent, false).apply {
            // Fires onLayoutChanged on every layout change of any page, not only on first layout.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> onLayoutChanged(null) }
        })

    override fun onBindViewHolder(page: Page, position: Int) {
        val key = keys[position]
        val worker = CityExport.instance.cardWorker()
        if (key == "new") {
            page.number.text = context.getString(R.string.virtualCardNewCard)
            page.state.text = context.getString(R.string.virtualCardNewCardDescription)
            page.itemView.setBackgroundColor(Color.GRAY)
            page.itemView.setOnClickListener { onNewCardClick(null) }
        } else {
            val info = worker.getCardVisualInfo(key)
            page.number.text = info.name
            page.state.text = context.getString(if (App.isCardLocked(key)) R.string.virtualCardBlocked else R.string.virtualCardTitle)
            // A colour of 0 counts as none and gives dark grey.
            page.itemView.setBackgroundColor(if (info.color != 0) info.color else Color.DKGRAY)
            page.itemView.setOnClickListener { onCardClick(key) }
            page.edit.setOnClickListener { onEditClick(key) }
            page.details.setOnClickListener { onPCardClick(key) }
        }
        // Both buttons' visibility is set on every bind, since a recycled card page may come back
        // as the new page. Details also needs PCard enabled and stored PCard data for the key.
        page.edit.visibility = if (key == "new") View.GONE else View.VISIBLE
        page.details.visibility = if (key != "new" && AppSettings.isPCardEnabled() && PCardInfoHelper.getPCardInfoData(key) != null) View.VISIBLE else View.GONE
    }
}
