/*
 * Lists the saved payment methods in a ListView, marking the chosen one with a tick. A tap stores
 * the method's id under "paymethod" in the regional settings and redraws the list; a long tap asks
 * for confirmation and removes the method through PaymethodActionJob, which then reloads the list.
 * The view model's items, error and loading LiveData feed PaymentMethodsObserver, and load starts
 * the first fetch once the observers are attached.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import card.mifare.AppConfig
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodsViewModel
import ru.cyvezo.transport.utils.SettingsKeys

/** The saved payment methods with the chosen one checked: a tap chooses a method, a long tap removes it after a confirmation. */
class PaymethodListFragment : Fragment() {
    /**
     * viewModels returns a Lazy; the model is only created when value is first read, in
     * onViewCreated.
     */
    val viewModel = viewModels<PaymethodsViewModel>()
    val adapter = Adapter()
    lateinit var emptyListText: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emptyListText = view.findViewById(R.id.emptyListText)
        val list = view.findViewById<ListView>(R.id.accountList)
        list.adapter = adapter
        // The tapped id replaces the selection in memory first, so the redraw below moves the tick
        // at once.
        list.setOnItemClickListener { _, _, position, _ ->
            adapter.selectedId = adapter.items[position].id.orEmpty()
            // apply writes to disk in the background, and the in-memory preferences change
            // immediately.
            requireContext().getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(AppConfig.regionalSettingsKey), Context.MODE_PRIVATE)
                .edit().putString("paymethod", adapter.selectedId).apply()
            adapter.notifyDataSetChanged()
        }
        val model = viewModel.value
        list.setOnItemLongClickListener { _, _, position, _ ->
            val item = adapter.items[position]
            // The job runs in the view model's scope, so leaving this screen does not cancel a
            // removal that has started.
            confirmRemoval(this, R.string.profileRemovePaymethod) { model.viewModelScope.launch { PaymethodActionJob(model, item) } }
            // Returning true consumes the long tap, so the plain click listener does not fire as
            // well.
            true
        }
        model.items.observe(viewLifecycleOwner, PaymentMethodsObserver(this, 0))
        model.error.observe(viewLifecycleOwner, PaymentMethodsObserver(this, 1))
        model.isLoading.observe(viewLifecycleOwner, PaymentMethodsObserver(this, 2))
        model.load()
    }

    inner class Adapter : BaseAdapter() {
        var items: List<PaymethodItem> = emptyList()
        var selectedId = ""

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        /**
         * Each row is built anew through row, and convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            row(parent, (if (items[position].id == selectedId) "✓ " else "") + items[position].id)
    }
}
