/*
 * Shows the user's linked devices in a ListView fed by DevicesViewModel. Items, errors and the
 * loading flag are observed through ObserverHandler with codes 0, 1 and 2, and the adapter draws
 * whatever items and current device id it holds. A tap asks for confirmation and then runs the
 * removal in the view model's scope.
 */
package app.ui

import alerts.MessageDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.ReviewNegativeListener
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.fragment.DevicesViewModel

/** The user's linked devices with this phone marked; a tapped device is removed after a confirmation. */
class DeviceListFragment : Fragment() {
    /**
     * Held as the Lazy itself; the model is created at the first value access.
     */
    val viewModel = viewModels<DevicesViewModel>()
    val adapter = Adapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.accountList)
        list.adapter = adapter
        val model = viewModel.value
        // The id is taken at tap time, so later list changes can't change which device is removed.
        list.setOnItemClickListener { _, _, position, _ ->
            val id = adapter.items[position].id
            // The view model's scope keeps the removal running if the screen closes.
            confirmRemoval(this, R.string.profileRemoveDevice) { model.viewModelScope.launch { DeviceActionJob(model, id) } }
        }
        model.items.observe(viewLifecycleOwner, ObserverHandler(this, 0))
        model.error.observe(viewLifecycleOwner, ObserverHandler(this, 1))
        model.isLoading.observe(viewLifecycleOwner, ObserverHandler(this, 2))
        // Loads after the observers are attached.
        model.load()
    }

    inner class Adapter : BaseAdapter() {
        /**
         * getView reads this list directly; after replacing it, notifyDataSetChanged must be
         * called.
         */
        var items: List<AppItem> = emptyList()
        /**
         * Empty until set, so no row is marked.
         */
        var currentDeviceId = ""

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        /**
         * The position doubles as the row id.
         */
        override fun getItemId(position: Int) = position.toLong()

        /**
         * A new row is built on every call; convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = row(parent, items[position].id.let {
            // For the current device the id goes into the this-device text.
            if (it == currentDeviceId) getString(R.string.profileThisDevice, it) else it
        })
    }
}

/** A plain row of an account list. */
fun row(parent: ViewGroup, text: String): View =
    TextView(parent.context, null, 0, R.style.AccountRow).apply { this.text = text }

/** Asks with [message] before [remove] runs. */
fun confirmRemoval(fragment: Fragment, message: Int, remove: () -> Unit) {
    // Both buttons go through MessageDialog; the negative one uses ReviewNegativeListener with
    // code 9.
    val dialog = MessageDialog(fragment.requireContext())
    dialog.setCancelable(true)
    dialog.setMessage(fragment.getString(message))
    dialog.setNegativeButton(fragment.getString(R.string.profileCancel), ReviewNegativeListener(dialog, 9), null)
    // remove runs before dismiss; the button is tinted with the error colour.
    dialog.setPositiveButton(fragment.getString(R.string.profileRemoveConfirm), { remove(); dialog.dismiss() },
        ContextCompat.getColor(fragment.requireContext(), R.color.error_color))
    dialog.show()
}
