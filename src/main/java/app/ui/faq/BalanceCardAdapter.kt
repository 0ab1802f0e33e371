/*
 * Binds one page per CardCheckResult, keyed by its state.sector. The sector picks the operation
 * status from sectorInfos and, with sectorFlags and isLocked, decides whether the top-up button
 * shows, while the expiry line uses the same card-wide exp and expDate on every page. Clicks go
 * through the two sector callbacks, which are read at click time, so they can be set after
 * binding.
 */
package app.ui.faq

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus

/**
 * The balance screen's pages, one per checked sector: its balance, its pending operation, the virtual card's expiry,
 * and the top-up button for the sectors of [sectorFlags] (not on a locked card). The callbacks get the sector.
 */
class BalanceCardAdapter(
    private val context: Context,
    private val results: List<CardCheckResult>,
    private val sectorInfos: Map<Int, SectorOperationInfo>,
    @Suppress("UNUSED_PARAMETER") isMainCard: Boolean,
    private val isLocked: Boolean,
    private val sectorFlags: Set<Int>,
    private val isVirtual: Boolean,
    private val exp: VirtualCardExpDateStatus,
    private val expDate: String,
) : RecyclerView.Adapter<BalanceCardAdapter.Page>() {
    var onSectorSelected: (Int) -> Unit = {}
    var onSectorClicked: (Int) -> Unit = {}

    class Page(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Page(LayoutInflater.from(context).inflate(R.layout.balance_sector_page, parent, false))

    override fun onBindViewHolder(holder: Page, position: Int) {
        val state = results[position].state
        val view = holder.itemView
        view.findViewById<TextView>(R.id.sectorTitle).text = context.getString(R.string.balanceSectorTitle, state.sector)
        view.findViewById<TextView>(R.id.sectorBalance).text = state.description
        val operation = view.findViewById<TextView>(R.id.sectorOperation)
        // A sector missing from sectorInfos, or with a null status, hides the operation line.
        val status = sectorInfos[state.sector]?.operationStatus
        operation.visibility = if (status == null) View.GONE else View.VISIBLE
        // The code picks the label: 18 shows paid, 2 or 3 cancelled, and any unlisted code, say 5,
        // the error text; null also falls to else, but that line is hidden.
        operation.text = context.getString(when (status) {
            1 -> R.string.operationStatusWritten
            17 -> R.string.operationStatusCreated
            18 -> R.string.operationStatusPaid
            2, 3 -> R.string.operationStatusCancelled
            else -> R.string.operationStatusError
        })
        val expiry = view.findViewById<TextView>(R.id.sectorExpiry)
        // Visibilities are set on every bind because a recycled page keeps whatever the previous
        // sector left.
        expiry.visibility = if (isVirtual && exp != VirtualCardExpDateStatus.NO_LIMIT) View.VISIBLE else View.GONE
        expiry.text = context.getString(R.string.balanceExpiry, expDate)
        val topUp = view.findViewById<Button>(R.id.sectorTopUp)
        // Sector 3 in sectorFlags on an unlocked card shows the button; on a locked card it is
        // gone on every page.
        topUp.visibility = if (state.sector in sectorFlags && !isLocked) View.VISIBLE else View.GONE
        topUp.setOnClickListener { onSectorSelected(state.sector) }
        view.setOnClickListener { onSectorClicked(state.sector) }
    }
}
