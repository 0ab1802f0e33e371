/*
 * Shows a payment page in a WebView and routes each link the page opens either back into the
 * WebView or out to another app, then asks the host screen for the payment status. onCreateView
 * sets up the WebView and its client, calls onPayViewCreated on the host, and loads the URL of
 * cardViewModel.createdOperation through loadPayUrl. The host is FastPayActivity when App.fastPay
 * is true and the parent TransportCardFragment otherwise, and every host call here branches that
 * way. The two shouldOverrideUrlLoading overloads split the work by API level but route links the
 * same way: a finish page on the pay host starts scheduleStatusCheck, non-web schemes go to
 * tryPayDeepLink or openIntentUri, and other links are launched as browsable intents that avoid
 * browsers, falling back to the WebView. After an external launch, returnedFromExternal makes
 * onResume schedule the status check.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import card.mifare.AppLogger
import payment.PaymentOperation
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.utils.ManualTrustManagerFactory
import ru.cyvezo.transport.R
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PayFragment : BaseFragment() {
    /**
     * Becomes true when openIntentUri starts an activity, or takes the value of
     * cardViewModel.returnedFromExternal after a launch from shouldOverrideUrlLoading. Nothing in
     * this class sets it back to false, so once it is true every later onResume schedules another
     * status check.
     */
    private var returnedFromExternal = false

    /**
     * Activities that answer a plain https VIEW intent, used as the list of browsers. It is filled
     * on the first call to excludeBrowserActivities and then reused without being refreshed.
     */
    private var browserResolveInfos: List<ResolveInfo>? = null

    /**
     * Returns the entries of list whose package does not appear among the browser activities. A
     * package counts as a browser if any cached browser entry has the same package name. Matching
     * is by package, not by activity, so every activity of a browser package is removed.
     */
    private fun excludeBrowserActivities(
        context: PayFragment,
        list: List<ResolveInfo>
    ): ArrayList<ResolveInfo> =
        run {
            val retList = arrayListOf<ResolveInfo>()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit.example/"))
            // The query runs once. requireContext is outside the per-entry try, so it throws to
            // the caller if the fragment is detached at that moment.
            if (browserResolveInfos == null) {
                browserResolveInfos =
                    context.requireContext().packageManager.queryIntentActivities(intent, 0)
            }
            val currentBrowserResolveInfos = browserResolveInfos ?: emptyList()
            for (resolveInfo in list) {
                // If reading activityInfo or applicationInfo throws for an entry, the empty catch
                // skips the add, so that entry is dropped without a log.
                try {
                    val packageName = resolveInfo.activityInfo.applicationInfo.packageName

                    var add = true
                    for (resultInfo in currentBrowserResolveInfos) {
                        // A null or empty package name never matches, so such an entry stays in
                        // the result.
                        if (!packageName.isNullOrEmpty()) {
                            if (packageName == resultInfo.activityInfo.applicationInfo.packageName) {
                                add = false
                            }
                        }
                    }
                    if (add) {
                        retList.add(resolveInfo)
                    }
                } catch (e: Exception) {
                }
            }
            // Example: handlers from packages A and B, with B also in the browser list, give [A].
            // An empty list, or a list of only browsers, gives an empty result.
            retList
        }

    /**
     * Returns true only when startActivity returns without throwing. On false the callers fall
     * back to openIntentUri, and on true they reload the pay URL in the WebView.
     */
    private fun tryPayDeepLink(context: PayFragment, uri: Uri): Boolean {
        AppLogger.Logger.log("MURL", "URI:$uri", false)
        var startedPayActivity = false
        // The intent carries only the data URI, no action, and the browsable category, so a link
        // from the page reaches only activities that take links from the web.
        val myIntent = Intent()
        myIntent.data = uri
        myIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            // The !! on operationItem or createdOperation throws when either is null. That lands
            // in the catch below, so the method returns false without trying the launch.
            val payload = PaymentOperation(
                cardId = cardViewModel.cardId,
                cardNumber = cardViewModel.cardNumber,
                hasCard = cardViewModel.hasCard,
                isActive = cardViewModel.isActive,
                selectedOperation = cardViewModel.operationItem!!,
                operation = cardViewModel.createdOperation!!,
            )

            // The payload is stored before the launch. If the launch then fails, the catch removes
            // the deeplink-operation preference.
            helpers.CardHelpers.saveDeeplinkOperation(payload)
            context.startActivity(myIntent)
            startedPayActivity = true
        } catch (e: java.lang.Exception) {
            AppLogger.Logger.log("DEEPLINK", "payException", false)
            val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.remove("deeplink-operation")
            // commit writes synchronously, so the preference is already removed when false is
            // returned.
            editor.commit()
        }
        return startedPayActivity
    }

    /**
     * Builds an intent from an intent-scheme or other URI string that the page supplies, and
     * limits what it can do. parseUri throws for a malformed string, and openIntentUri and both
     * shouldOverrideUrlLoading overloads leave that to an enclosing catch.
     */
    private fun parseBrowsableIntent(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector leaves only implicit resolution among browsable
        // activities, so the page cannot name a specific class to start.
        intent.component = null
        intent.selector = null
        // Removes only the URI permission grant flags and keeps all other flags. Example: a URI
        // carrying the read-grant flag and FLAG_ACTIVITY_NEW_TASK comes out with only
        // FLAG_ACTIVITY_NEW_TASK.
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        return intent
    }

    /**
     * Starts the parsed intent and, only on success, sets returnedFromExternal so that the next
     * onResume asks for the payment status. On failure it removes the deeplink-operation
     * preference, the same way tryPayDeepLink does.
     */
    private fun openIntentUri(context: PayFragment, url: String) {
        AppLogger.Logger.log("MURL", "URI:$url", false)

        var startedPayActivity = false
        // This call is outside the try, so a parse failure skips the preference cleanup and goes
        // up to the caller's catch.
        val intent = parseBrowsableIntent(url)
        try {
            context.startActivity(intent)
            startedPayActivity = true
        } catch (e: java.lang.Exception) {
            AppLogger.Logger.log("DEEPLINK", "payException", false)
            val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.remove("deeplink-operation")
            editor.commit()
        }
        if (startedPayActivity) {
            returnedFromExternal = true
        }
    }

    /**
     * Shows the host's pay status at once, then 5000 ms later launches the host's status-check
     * coroutine on the main thread. If the first host call throws, the outer catch swallows it and
     * nothing is posted.
     */
    private fun scheduleStatusCheck() {
        try {
            if (App.fastPay) (activity as FastPayActivity).showPayStatus(withError = false)
            else (requireParentFragment() as TransportCardFragment).run {
                showPayStatus(withError = false)
            }

            // Повторяем проверку статуса каждые 5 секунд, пока она не пройдёт без ошибки
            val mainHandler = Handler(Looper.getMainLooper())
            // Example timeline: the first check starts 5 s after the call. If reaching the host
            // throws each time, the runnable retries at 10 s, 15 s and so on, and stops once the
            // fragment is no longer added.
            mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    try {
                        if (App.fastPay) (activity as FastPayActivity).run {
                            lifecycleScope.launch {
                                checkFastPayStatus(this@run)
                            }
                        }
                        else (requireParentFragment() as TransportCardFragment).run {
                            lifecycleScope.launch {
                                checkTransportCardStatus(this@run)
                            }
                        }
                        // Retrying stops once the check coroutine is launched. A failure inside
                        // checkFastPayStatus or checkTransportCardStatus does not repost the
                        // runnable. Only a throw while reaching the host, such as a failed cast or
                        // a missing parent, does, and only while this fragment is still added.
                        return
                    } catch (e: java.lang.Exception) {
                    }
                    // isAdded is read when each retry fires, so a fragment removed during the wait
                    // stops the chain.
                    if (isAdded) mainHandler.postDelayed(this, 5000)
                }
            }, 5000)
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Set in onCreateView. Before that, loadPayUrl and the stopLoading calls do nothing because of
     * the safe calls.
     */
    private var webView: WebView? = null
    /**
     * A null link is ignored. The load runs in a coroutine on the fragment's lifecycleScope, which
     * uses the main dispatcher, so WebView is touched on the UI thread and not at all once the
     * lifecycle is destroyed.
     */
    private fun loadPayUrl(link: String?) {
        lifecycleScope.launch {
            if (link != null) {
                webView?.loadUrl(link)
            }
        }
    }

    private val finishPage = "finish.html"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_pay, container, false)
        try {
            // If the layout has no webView, the !! below throws and the catch at the end of this
            // block reports it through the host's showError.
            webView = view.findViewById(R.id.webView)
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
            webView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // Client callbacks run for every page and redirect inside the WebView, not only for
            // the first pay URL.
            webView!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // Host notifications happen only while this fragment is hidden. A visible
                    // fragment's page loads do not call onGoToPay or onPayPageLoaded.
                    if (isHidden) {
                        if (App.fastPay)
                            (activity as FastPayActivity).run {
                                AppLogger.Logger.log("TransportCard", "GoToPay", false)

                                lifecycleScope.launch {
                                    onGoToPay(this@run)
                                }
                            }
                        else
                            (requireParentFragment() as TransportCardFragment).run {
                                onPayPageLoaded()
                            }

                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                @SuppressLint("WebViewClientOnReceivedSslError")
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // From Android 7.0 the default handler is used, and it cancels the load. Below
                    // that, a certificate is accepted only when the error is SSL_UNTRUSTED and a
                    // trust manager from ManualTrustManagerFactory accepts it.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        super.onReceivedSslError(view, handler, error)
                    } else {
                        // До Android 7.0 недоверенный сертификат проверяем по собственному хранилищу
                        var trusted = false
                        if (error != null && error.primaryError == SslError.SSL_UNTRUSTED) {
                            val certificate = error.certificate
                            certificate.issuedTo.dName
                            try {
                                // SslCertificate exposes no X509Certificate at these API levels,
                                // so the private field is read by reflection. If it is missing,
                                // the catch leaves trusted false and the load is cancelled.
                                val field = certificate.javaClass.getDeclaredField("mX509Certificate")
                                field.isAccessible = true
                                val chain = arrayOf(field[certificate] as X509Certificate)
                                // A single-certificate chain is checked against each
                                // X509TrustManager in turn, and the first one that does not throw
                                // accepts it. Other error types, a null error, or no accepting
                                // manager all lead to cancel.
                                val trustManagers = ManualTrustManagerFactory.getTrustStore().trustManagers
                                for (manager in trustManagers) {
                                    if (manager is X509TrustManager) {
                                        try {
                                            manager.checkServerTrusted(chain, "generic")
                                            trusted = true
                                            break
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                        if (trusted) {
                            handler?.proceed()
                        } else {
                            handler?.cancel()
                        }
                    }
                }


                // WebView calls this String overload directly only below API 24. From API 24 the
                // request overload's super call reaches it, which is why the body runs only below
                // Build.VERSION_CODES.N and otherwise returns the default false.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val res = super.shouldOverrideUrlLoading(view, url)

                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            AppLogger.Logger.log("MURL", url, false)

                            // Splitting on "/" puts the scheme, plus anything before the first
                            // slash, in ss[0] and, for a URL with "//", the host in ss[2].
                            val ss = url.split("/".toRegex()).toTypedArray()
                            // A string with no "/", for example "tel:123", has one piece and is
                            // handed to the system as ACTION_VIEW. Returning true keeps the
                            // WebView from loading it.
                            if (ss.size < 2) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context?.startActivity(intent)
                                return true
                            }

                            // This branch returns res without handling the URL further, so the
                            // WebView still loads the finish page while the status checks are
                            // scheduled.
                            if (ss[ss.size - 1].startsWith(finishPage) && ss[2].startsWith("pay.transit.example")) {
                                scheduleStatusCheck()
                            } else {
                                if (ss.size > 2 && ss[2].startsWith("play.google.com")) {
                                    webView?.stopLoading()
                                }
                                // Any scheme other than http, https, data or javascript is treated
                                // as a link to another app, and true is returned so the WebView
                                // never loads it.
                                if (!ss[0].startsWith("http:") && !ss[0].startsWith("https:") && !ss[0].startsWith("data:") && !ss[0].startsWith("javascript:")) {
                                    // This reads the flag in the shared view model, not this
                                    // fragment's field. When it is set, the deep-link payload is
                                    // not saved and the URI is opened directly.
                                    if (cardViewModel.returnedFromExternal) {
                                        Log.d("MURL", "sbp")
                                        openIntentUri(this@PayFragment, url)
                                        return true
                                    } else {
                                        Log.d("MURL", "sberpay")
                                        val uri = Uri.parse(url)
                                        if (!tryPayDeepLink(this@PayFragment, uri)) {
                                            openIntentUri(this@PayFragment, url)
                                        } else {
                                            // After a launch, the original pay URL is loaded
                                            // again, so the WebView shows the pay page rather than
                                            // the link's page when the user returns.
                                            loadPayUrl(cardViewModel.createdOperation!!.url)
                                        }
                                        return true
                                    }
                                }

                                try {
                                    val intent = parseBrowsableIntent(url)
                                    // From API 30, FLAG_ACTIVITY_REQUIRE_NON_BROWSER makes
                                    // startActivity throw when only browsers could handle the
                                    // intent. The catch below then loads the URL in the WebView.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        // This assignment replaces every flag the parsed URI
                                        // carried with this single flag.
                                        intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                                        startActivity(intent)
                                        // The fragment flag copies the view model's flag, so
                                        // whether onResume checks the status depends on that
                                        // shared value and not on this launch.
                                        returnedFromExternal = cardViewModel.returnedFromExternal
                                        return true
                                    } else {
                                        // Исключаем браузеры из списка обработчиков ссылки
                                        val packageManager = context!!.packageManager
                                        var list = packageManager.queryIntentActivities(intent, 0)
                                        list = excludeBrowserActivities(this@PayFragment, list)
                                        // With several non-browser handlers, the implicit intent
                                        // is started and the system picks or asks. With exactly
                                        // one, it is started by explicit class name on a freshly
                                        // parsed intent. With none, execution falls through to the
                                        // WebView load.
                                        if (list.isNotEmpty()) {
                                            if (list.size > 1) {
                                                startActivity(intent)
                                                returnedFromExternal = cardViewModel.returnedFromExternal
                                                return true
                                            }
                                            val r: ResolveInfo = list.single()
                                            val install = parseBrowsableIntent(url)
                                            install.setClassName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name)
                                            startActivity(install)
                                            returnedFromExternal = cardViewModel.returnedFromExternal
                                            return true
                                        }
                                    }
                                    // No non-browser handler was found, so the WebView loads the
                                    // URL itself. The method then returns res from the super call.
                                    view.loadUrl(url)
                                } catch (ignored: Exception) {
                                    view.loadUrl(url)
                                }
                            }
                            return res
                        }
                    } catch (e: Exception) {
                    }
                    return res
                }


                // The API 24 and later path. It repeats the routing of the String overload step
                // for step on request.url, so a change to one usually needs the same change in the
                // other.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // The default implementation forwards to the String overload with the URL
                    // text. Below API 24 that overload would have handled the URL. Here it only
                    // returns the default result.
                    val res = super.shouldOverrideUrlLoading(view, request)
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // A request without a URL keeps the default result and is not routed.
                            val urlStr = request.url?.toString() ?: return res

                            AppLogger.Logger.log("MURL", urlStr, false)

                            val ss = urlStr.split("/".toRegex()).toTypedArray()
                            if (ss.size < 2) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
                                view.context?.startActivity(intent)
                                return true
                            }

                            // As in the String overload, the finish page is not intercepted: res
                            // is returned and the status checks run alongside the load.
                            if (ss[ss.size - 1].startsWith(finishPage) && ss[2].startsWith("pay.transit.example")) {
                                scheduleStatusCheck()
                            } else {
                                if (ss.size > 2 && ss[2].startsWith("play.google.com")) {
                                    webView?.stopLoading()
                                }
                                if (!ss[0].startsWith("http:") && !ss[0].startsWith("https:") && !ss[0].startsWith("data:") && !ss[0].startsWith("javascript:")) {
                                    if (cardViewModel.returnedFromExternal) {
                                        Log.d("MURL", "sbp")
                                        openIntentUri(this@PayFragment, urlStr)
                                        return true
                                    } else {
                                        Log.d("MURL", "sberpay")
                                        val uri = Uri.parse(urlStr)
                                        if (!tryPayDeepLink(this@PayFragment, uri)) {
                                            openIntentUri(this@PayFragment, urlStr)
                                        } else {
                                            loadPayUrl(cardViewModel.createdOperation!!.url)
                                        }
                                        return true
                                    }
                                }

                                try {
                                    val intent = parseBrowsableIntent(urlStr)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        // Overwrites the parsed flags, so the only flag left on
                                        // the launched intent is
                                        // FLAG_ACTIVITY_REQUIRE_NON_BROWSER.
                                        intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                                        startActivity(intent)
                                        returnedFromExternal = cardViewModel.returnedFromExternal
                                        return true
                                    } else {
                                        // Исключаем браузеры из списка обработчиков ссылки
                                        val packageManager = context!!.packageManager
                                        var list = packageManager.queryIntentActivities(intent, 0)
                                        list = excludeBrowserActivities(this@PayFragment, list)
                                        if (list.isNotEmpty()) {
                                            if (list.size > 1) {
                                                startActivity(intent)
                                                returnedFromExternal = cardViewModel.returnedFromExternal
                                                return true
                                            }
                                            val r: ResolveInfo = list.single()
                                            val install = parseBrowsableIntent(urlStr)
                                            install.setClassName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name)
                                            startActivity(install)
                                            returnedFromExternal = cardViewModel.returnedFromExternal
                                            return true
                                        }
                                    }
                                    // Reached when filtering out browsers leaves no handler. The
                                    // WebView loads the URL, and the method then returns res.
                                    view.loadUrl(urlStr)
                                } catch (ignored: Exception) {
                                    view.loadUrl(urlStr)
                                }
                            }

                        }

                    } catch (e: Exception) {
                    }
                    return res
                }
            }
        } catch (e: Exception) {
            // Setup failures are reported to the host, but the view is still returned and the code
            // below still runs with whatever setup was done.
            if (App.fastPay) (activity as FastPayActivity).run {
                showError(e)
            }
            else (requireParentFragment() as TransportCardFragment).run {
                showError(e)
            }
        }
        // Outside any try, so if the host cast fails here the exception leaves onCreateView.
        if (App.fastPay) (activity as FastPayActivity).run {
            onPayViewCreated()
        }
        else (requireParentFragment() as TransportCardFragment).run {
            onPayViewCreated()
        }

        try {
            // A null createdOperation makes the !! throw, and the error is shown by the host
            // rather than leaving a blank page without notice.
            loadPayUrl(cardViewModel.createdOperation!!.url)
        } catch (e: java.lang.Exception) {
            if (App.fastPay) (activity as FastPayActivity).run {
                showError(e)
            }
            else (requireParentFragment() as TransportCardFragment).run {
                showError(e)
            }
        }

        return view
    }

    override fun onResume() {
        // Вернулись из внешнего приложения
        // запрашиваем статус оплаты
        super.onResume()

        // The flag is set by openIntentUri, or copied from the view model after a launch from
        // shouldOverrideUrlLoading, so resuming after those launches starts the delayed status
        // check again.
        if (returnedFromExternal) {
            scheduleStatusCheck()
        }
    }

    /**
     * Shared with the host activity and any fragment that uses activityViewModels. It is resolved
     * lazily, so it is usable only once the fragment is attached, which holds in onCreateView and
     * in the WebView callbacks.
     */
    private val cardViewModel: SharedCardInfoViewModel by activityViewModels()
}
