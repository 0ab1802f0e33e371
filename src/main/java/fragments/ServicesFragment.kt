/*
 * A fragment that lists services from a view model shared with the activity, and opens a chosen
 * service's URL in a WebView through WebController. onCreateView builds the controller.
 * onViewCreated fills the list from LiveData and then opens the service passed to the constructor,
 * if there is one. The activity's toolbar title follows what is shown: a service's name on open,
 * and the tab's title when the controller calls back.
 */
package fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.ui.WebController
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesViewModel

/** The Services tab: the city's services, and a service's page in the web view ([service] opens at once). */
class ServicesFragment(private val service: ServiceItem? = null) : Fragment() {
    /**
     * The view model is scoped to the activity, so the list is shared with the activity's other
     * fragments and outlives this fragment's recreation.
     */
    private val servicesViewModel by activityViewModels<ServicesViewModel>()
    var webController: WebController? = null
    /**
     * Throws if the fragment is detached, or if its activity is not a NewMainActivity.
     */
    private val main get() = requireActivity() as NewMainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_services, container, false)
        // The lambda puts back the tab's own title; WebController decides when to call it.
        webController = WebController(main, view.findViewById<WebView>(R.id.servicesWebView)) {
            main.setToolbarTitle(getString(R.string.appBarTitleServices))
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<LinearLayout>(R.id.servicesList)
        // Every change rebuilds the whole list. The row layout must have a TextView as its root,
        // or the cast below throws.
        servicesViewModel.services.observe(viewLifecycleOwner) { services ->
            list.removeAllViews()
            for (item in services) {
                val row = layoutInflater.inflate(R.layout.news_item, list, false) as TextView
                row.text = item.name
                row.setOnClickListener { open(item) }
                list.addView(row)
            }
        }
        // The service is opened after the observer is registered, so the list still fills while
        // that service is on screen.
        service?.let { open(it) }
    }

    private fun open(item: ServiceItem) {
        // A service without a URL returns here, before the title is changed, so clicking it does
        // nothing.
        webController?.open(item.url ?: return)
        main.setToolbarTitle(item.name)
    }

    /**
     * False also while no controller exists.
     */
    fun isWebViewShown() = webController?.webView?.visibility == View.VISIBLE

    fun onFilesChosen(files: Array<out Uri?>) {
        webController?.onFilesChosen(files)
    }
}
