package app.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/** The Home tab of [cityName]: news, banners, a page of the city's site and the bar of a waiting operation. */
class HomeFragment(private val cityName: String = "", private val createOperation: Boolean = false) : Fragment() {
    val viewModel by viewModels<HomeViewModel>()
    var webController: WebController? = null
    lateinit var waitingOperationNotificationContainer: View
    val newsFragment = Fragment()
    private val bannerFragment = Fragment()

    fun getBannerFragment(): Fragment = bannerFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        waitingOperationNotificationContainer = view.findViewById(R.id.waitingOperationNotification)
        webController = WebController(requireActivity() as NewMainActivity, view.findViewById<WebView>(R.id.homeWebView))
        return view
    }

    fun isWebViewShown() = webController?.webView?.visibility == View.VISIBLE

    fun isDetailShown() = false

    fun closeDetail() {
    }

    fun onFilesChosen(files: Array<out Uri?>) {
        webController?.onFilesChosen(files)
    }

    fun refresh() {
    }

    /** The waiting operation's bar was tapped: the pending operations open. */
    @Suppress("UNUSED_PARAMETER")
    fun openWaitingOperation(requestId: Int?) {
        (requireActivity() as NewMainActivity).goToOperationsFragment()
    }
}
