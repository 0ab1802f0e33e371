/*
 * Once the view is inflated, loads operations in a coroutine and adds one row per operation.
 * Loading errors go to the activity's error handler, and the empty label shows when the result is
 * empty.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem

/**
 * The list of the user's operations (history and pending payments), for one card when [number] is given: its trips
 * when [trips] is set, or the one operation [operationId] when that is given.
 */
class MenuFragment(private val number: String? = null, private val trips: Boolean = false, private val operationId: Int? = null) : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_operations, container, false)
        val list = view.findViewById<LinearLayout>(R.id.operationsList)
        val empty = view.findViewById<TextView>(R.id.operationsEmpty)
        // lifecycleScope follows the fragment, not its view, so the coroutine is cancelled only
        // when the fragment is destroyed.
        lifecycleScope.launch {
            try {
                val repositories = CardRepositories()
                // A given operationId overrides number and trips in choosing what loads and gives
                // a one-item list, but trips still decides how the rows look.
                val items = if (operationId != null) listOf(repositories.getOperation(operationId)) else repositories.getOperations(number, trips)
                items.forEach { item ->
                    inflater.inflate(R.layout.operation_item, list, false).also { row ->
                        row.findViewById<TextView>(R.id.operationTitle).text = if (trips) item.description ?: ""
                        else getString(R.string.operationTitle, item.id, CardRepositories.grouped(item.number ?: ""))
                        // The amount is divided by 100 for display, so 12345 is passed to the
                        // format as 123.45. Trip rows leave out the status, and other rows append
                        // it after a separator.
                        row.findViewById<TextView>(R.id.operationDescription).text =
                            getString(R.string.operationAmount, item.amount / 100.0) + if (trips) "" else " · " + statusText(item)
                        list.addView(row)
                    }
                }
                // Set only after a successful load; after an error the label keeps its layout
                // state.
                empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the general catch below does not report it as
                // an error.
                throw e
            } catch (e: Exception) {
                (activity as? NewMainActivity)?.handleError(e)
            }
        }
        return view
    }

    /**
     * For example, status 18 gives the paid label; any code not listed gets the error label.
     */
    private fun statusText(item: OperationItem) = getString(when (item.status) {
        17 -> R.string.operationStatusCreated
        18 -> R.string.operationStatusPaid
        1 -> R.string.operationStatusWritten
        2, 3 -> R.string.operationStatusCancelled
        else -> R.string.operationStatusError
    })
}
