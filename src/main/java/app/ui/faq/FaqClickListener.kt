/*
 * Toggles one question's answer by its membership in the adapter's expandedFaqs set and redraws
 * that row.
 */
package app.ui.faq

import android.view.View
import ru.cyvezo.transport.api.models.faq.Faq

/** A tap on a question ([kind] 0) or on its arrow (1): the answer opens, or closes when it is open. */
class FaqClickListener(
    @Suppress("UNUSED_PARAMETER") holder: FaqAdapter.FaqViewHolder,
    private val adapter: FaqAdapter,
    private val faq: Faq,
    private val position: Int,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // remove returns false when the faq is absent, so it is added instead.
        if (!adapter.expandedFaqs.remove(faq)) adapter.expandedFaqs.add(faq)
        adapter.notifyItemChanged(position)
    }
}
