package fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.ui.WebController
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.service.ServiceItem

/** The Services tab: the city's services, and a service's page in the web view ([service] opens at once). */
class ServicesFragment(private val service: ServiceItem? = null) : Fragment() {
    var webController: WebController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_services, container, false)
        webController = WebController(requireActivity() as NewMainActivity, view.findViewById<WebView>(R.id.servicesWebView))
        return view
    }

    fun isWebViewShown() = webController?.webView?.visibility == View.VISIBLE

    fun onFilesChosen(files: Array<out Uri?>) {
        webController?.onFilesChosen(files)
    }
}
