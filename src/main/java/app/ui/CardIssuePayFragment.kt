/*
 * Shows the card-issue payment page in a WebView and decides where each navigation goes.
 * onCreateView loads the operation URL from the shared view model and installs a WebViewClient
 * whose two shouldOverrideUrlLoading overrides route URLs the same way: the string one runs below
 * Android N, the request one on N and above. The finish page on the payment host calls
 * returnForCheck, which tells the parent VirtualCardIssueFragment and later starts its payment
 * status check. Non-web schemes go to external apps through openIntentUri or tryOpenDeepLink, and
 * web links go to a non-browser app when one resolves, otherwise into the WebView. pendingReturn
 * records an external launch so onResume can repeat the return check, and every parent lookup
 * casts to VirtualCardIssueFragment.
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
import androidx.core.net.toUri
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import card.mifare.AppLogger
import deeplink.DeeplinkOperation
import java.net.URISyntaxException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.activity.VirtualCardIssueFragment
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.ManualTrustManagerFactory
import ru.cyvezo.transport.R

/**
 * Экран оплаты выпуска карты в WebView.
 *
 * Загружает URL операции выпуска и перехватывает переходы:
 *  - finish.html — запускаем проверку оплаты в VirtualCardIssueFragment
 *  - ссылки не на http/https/data/javascript — открываем внешним приложением
 *  - http/https — открываем подходящим приложением или грузим в WebView
 */
class CardIssuePayFragment : BaseFragment() {

    /**
     * Activity-scoped, so it holds the same instance as the parent flow; it supplies the operation
     * (cast to CardIssueOperation wherever it is read), the deeplink and the isSbpPay switch that
     * picks the routing branch.
     */
    private val sharedViewModel: SharedVirtualCardIssueViewModel by activityViewModels()

    @Suppress("unused")
    private val viewModel: VirtualCardViewModel by activityViewModels()

    /**
     * Set in onCreateView; while it is null, goToUrl and the Play-store stopLoading call do
     * nothing.
     */
    private var webView: WebView? = null
    /**
     * Set only after an external activity has been started: openIntentUri sets it on every
     * successful start, while the web-link branch sets it only when isSbpPay is true. onResume
     * reads it.
     */
    private var pendingReturn = false

    /**
     * Compared with startsWith against the last slash-separated piece of the URL, so
     * "finish.html?id=7" also matches.
     */
    private val finishPageName = "finish.html"

    /**
     * List of activities that can open a plain https link, filled by the first excludeKnownApps
     * call and reused after that, so the package manager is queried once per fragment instance.
     */
    private var queriedActivities: List<ResolveInfo>? = null

    /**
     * Убирает из списка приложения, которые открывают обычные веб-ссылки (браузеры).
     */
    private fun excludeKnownApps(list: List<ResolveInfo>): ArrayList<ResolveInfo> {
        // Entries are copied into a new list, so the caller's list is never changed.
        val result = ArrayList<ResolveInfo>()
        // Probe link: any app that resolves it counts as a browser for the filtering below.
        val intent = Intent(Intent.ACTION_VIEW, "https://transport.example/".toUri())
        if (queriedActivities == null) {
            queriedActivities = requireContext().packageManager
                .queryIntentActivities(intent, 0)
        }
        // If the query returned null, nothing is excluded and every valid entry passes.
        val queried = queriedActivities ?: emptyList()
        for (info in list) {
            try {
                // For example, candidates [browser, payApp], where only browser also resolves the
                // probe, give [payApp].
                val pkg = info.activityInfo.applicationInfo.packageName
                var excluded = false
                for (other in queried) {
                    // A null or empty package name is never excluded, because the equality test is
                    // skipped.
                    if (!pkg.isNullOrEmpty() && pkg == other.activityInfo.applicationInfo.packageName) {
                        excluded = true
                    }
                }
                // If reading an entry throws (for example, a null activityInfo), the catch skips
                // it and leaves it out of the result.
                if (!excluded) result.add(info)
            } catch (_: Exception) { }
        }
        return result
    }

    /**
     * Пытается открыть приложение по deeplink.
     * Возвращает true, если приложение открыто; иначе удаляет сохранённую операцию deeplink.
     */
    private fun tryOpenDeepLink(url: Uri): Boolean {
        AppLogger.log("MURL", "URI:$url", false)
        var result = false
        // No action is set; the intent carries only the URL and the BROWSABLE category, so the
        // system resolves it from the URL alone.
        val intent = Intent().apply { data = url; addCategory(Intent.CATEGORY_BROWSABLE) }
        try {
            val deeplink = sharedViewModel.deeplink
            // A null operation or one of another type throws here, before anything is saved or
            // started, and goes to the catch.
            val op = sharedViewModel.operation.value!! as CardIssueOperation
            // Saved before startActivity so the entry already exists when control comes back from
            // the other app; the result is true only if startActivity returns normally.
            helpers.CardHelpers.saveDeeplinkOperation(DeeplinkOperation(deeplink, op))
            startActivity(intent)
            result = true
        } catch (_: Exception) {
            AppLogger.log("DEEPLINK", "payException", false)
            // The "deeplink-operation" key is removed from the "settings" preferences with commit,
            // which writes synchronously before the method returns false.
            val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.remove("deeplink-operation")
            editor.commit()
        }
        return result
    }

    /**
     * Открывает intent-ссылку внешним приложением (не браузером).
     */
    @Throws(URISyntaxException::class)
    private fun parseBrowsableIntent(url: String): Intent {
        // Accepts both "intent:" URIs and ordinary URIs and throws URISyntaxException on malformed
        // input; this method does not catch it.
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing the component and selector leaves resolution to intent filters that accept
        // BROWSABLE, so the URL cannot name a specific activity.
        intent.component = null
        intent.selector = null
        // Clears the four URI-permission grant flags and keeps any other flags from the URI, so
        // the launched app gets no URI grants through this intent.
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        return intent
    }

    /**
     * Parsing happens before the try, so a malformed URL throws to the caller; inside the
     * WebViewClient the outer catch absorbs it and the override returns its current result.
     */
    @Throws(URISyntaxException::class)
    private fun openIntentUri(url: String) {
        AppLogger.log("MURL", "URI:$url", false)
        val intent = parseBrowsableIntent(url)
        // Assignment, not or, so it replaces every flag left by parseBrowsableIntent.
        intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
        try {
            startActivity(intent)
            // Only a start that succeeds sets pendingReturn; a failure instead clears the saved
            // deeplink key, the same way tryOpenDeepLink does.
            pendingReturn = true
        } catch (_: Exception) {
            AppLogger.log("DEEPLINK", "payException", false)
            val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.remove("deeplink-operation")
            editor.commit()
        }
    }

    fun goToUrl(url: String?) {
        // Runs in the fragment's lifecycle scope, so loadUrl happens on the main thread; a null
        // url or an unset webView loads nothing.
        lifecycleScope.launch { url?.let { webView?.loadUrl(it) } }
    }

    /**
     * Сообщает родительскому фрагменту о возврате с оплаты и через 5 секунд запускает проверку.
     */
    fun returnForCheck() {
        try {
            // If the parent is missing or of another type, the outer catch swallows the error, so
            // neither onPayReturned nor the delayed check runs.
            val parent = requireParentFragment() as VirtualCardIssueFragment
            parent.onPayReturned()
            val handler = Handler(Looper.getMainLooper())
            // The parent hears about the return at once, but the status check runs 5000 ms later.
            // If the parent can't be reached then, it retries every 5000 ms until it can, while this
            // fragment is still added.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    try {
                        val fragment = requireParentFragment() as VirtualCardIssueFragment
                        // Launched in the parent's scope, so the status check is tied to the
                        // parent's lifecycle rather than this fragment's.
                        fragment.lifecycleScope.launch {
                            fragment.checkStatusPayment()
                        }
                    } catch (_: Exception) {
                        // родительский фрагмент пока недоступен — повторяем позже
                        if (isAdded) handler.postDelayed(this, 5000L)
                    }
                }
            }, 5000L)
        } catch (_: Exception) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        AppLogger.log("PAY ISSUE", "ONCreateView", false)
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is inflated before the setup try, so a setup failure still returns a view.
        val view = inflater.inflate(R.layout.fragment_pay, container, false)

        try {
            webView = view.findViewById(R.id.webView)
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
            // With LOAD_NO_CACHE every load, including reloads from goToUrl, comes from the
            // network.
            webView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webView!!.webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs on every finished page while this fragment is hidden, and each one asks
                    // the parent to goToPay.
                    if (isHidden) {
                        val f =
                            requireParentFragment() as VirtualCardIssueFragment
                        AppLogger.log("TransportCard", "GoToPay", false)
                        f.lifecycleScope.launch {
                            f.goToPay()
                        }
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    Log.d("MURL", "start $url")
                    super.onPageStarted(view, url, favicon)
                }

                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Starts from the base class answer, which the routing below overrides only
                    // where it sets true.
                    var result = super.shouldOverrideUrlLoading(view, url)
                    try {
                        // Below N only, since on N and above the request overload handles the same
                        // navigation.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            AppLogger.log("MURL", url, false)
                            val uri = url.split("/")
                            // A URL with no slash, such as "tel:123", gives one piece and is
                            // opened with ACTION_VIEW.
                            if (uri.size < 2) {
                                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                view.context?.startActivity(intent)
                                result = true
                            } else if (uri[uri.size - 1].startsWith(finishPageName) && uri[2].startsWith("app.payments.example")) {
                                returnForCheck()
                            } else {
                                // The current load stops, but routing continues below for the same
                                // URL.
                                if (uri.size > 2 && uri[2].startsWith("play.google.com")) {
                                    webView?.stopLoading()
                                }
                                // Any scheme other than http, https, data or javascript is treated
                                // as an app link.
                                if (!uri[0].startsWith("http:") && !uri[0].startsWith("https:") && !uri[0].startsWith("data:") && !uri[0].startsWith(
                                        "javascript:"
                                    )
                                ) {
                                    if (sharedViewModel.isSbpPay) {
                                        Log.d("MURL", "sbp")
                                        openIntentUri(url)
                                        result = true
                                    } else {
                                        Log.d("MURL", "sberpay")
                                        val parsedUri = url.toUri()
                                        // After the app opens, the operation URL is reloaded so
                                        // the WebView starts over at the payment page; if it
                                        // fails, the intent route is tried instead.
                                        if (tryOpenDeepLink(parsedUri)) {
                                            val op = sharedViewModel.operation.value!! as CardIssueOperation
                                            goToUrl(op.url)
                                        } else {
                                            openIntentUri(url)
                                        }
                                        result = true
                                    }
                                } else {
                                    try {
                                        val intent = parseBrowsableIntent(url)
                                        // On R and above, FLAG_ACTIVITY_REQUIRE_NON_BROWSER makes
                                        // startActivity throw when only browsers can handle the
                                        // link, and the catch then loads it in the WebView.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                                            startActivity(intent)
                                            pendingReturn = sharedViewModel.isSbpPay
                                            result = true
                                        } else {
                                            // Below R the same effect comes from resolving the
                                            // link by hand and removing browser packages.
                                            val list = context!!.packageManager
                                                .queryIntentActivities(intent, 0)
                                            val apps = excludeKnownApps(list)
                                            if (apps.isNotEmpty()) {
                                                // With several non-browser handlers the system picks
                                                // among them; with exactly one, a fresh intent is
                                                // aimed at that activity by class name.
                                                if (apps.size > 1) {
                                                    startActivity(intent)
                                                    pendingReturn = sharedViewModel.isSbpPay
                                                    result = true
                                                } else {
                                                    val info = apps.first()
                                                    val explicitIntent = parseBrowsableIntent(url)
                                                    val activityInfo = info.activityInfo
                                                    explicitIntent.setClassName(
                                                        activityInfo.applicationInfo.packageName,
                                                        activityInfo.name
                                                    )
                                                    startActivity(explicitIntent)
                                                    pendingReturn = sharedViewModel.isSbpPay
                                                    result = true
                                                }
                                            } else {
                                                // No non-browser app handles it, so the page stays
                                                // inside the WebView.
                                                view.loadUrl(url)
                                            }
                                        }
                                    } catch (_: Exception) {
                                        view.loadUrl(url)
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                    return result
                }

                @SuppressLint("WebViewClientOnReceivedSslError")
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?,
                ) {
                    // On N and above the base handler is used, which cancels the load.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        super.onReceivedSslError(view, handler, error)
                    } else {
                        // на старых версиях проверяем сертификат по собственному хранилищу доверия
                        var canTrust = false
                        if (error != null) {
                            val errorType = error.primaryError
                            // Only SSL_UNTRUSTED is checked; any other error type leaves canTrust
                            // false and cancels.
                            if (errorType == SslError.SSL_UNTRUSTED) {
                                val errCert = error.certificate
                                val issuerDnObj = errCert.issuedTo
                                val issuerName = issuerDnObj.dName
                                try {
                                    // Reads the X509Certificate through reflection from a private
                                    // field of the platform certificate; any failure here leaves
                                    // canTrust false.
                                    val cert = errCert.javaClass.getDeclaredField("mX509Certificate")
                                    cert.isAccessible = true
                                    val x509cert = cert[errCert] as X509Certificate
                                    // The chain holds only the server's own certificate, so
                                    // acceptance depends on the custom trust store vouching for it
                                    // directly.
                                    val archiveChain = arrayOf(x509cert)
                                    val tms = ManualTrustManagerFactory
                                        .getTrustStore().trustManagers
                                    // The first X509TrustManager that accepts stops the loop; a
                                    // rejection is caught and the next one is tried.
                                    for (trustManager in tms) {
                                        if (trustManager is X509TrustManager) {
                                            try {
                                                trustManager.checkServerTrusted(
                                                    archiveChain,
                                                    "generic"
                                                )
                                                canTrust = true
                                                break
                                            } catch (_: Exception) {
                                            }
                                        }
                                    }
                                } catch (_: Exception) {
                                }
                            }
                        }
                        if (canTrust) {
                            handler?.proceed()
                        } else {
                            handler?.cancel()
                        }
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    var result = super.shouldOverrideUrlLoading(view, request)
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // A request without a URL keeps the base answer; past this point
                            // routing is the same as in the string overload, split at "/" so that
                            // index 2 is the host.
                            val url = request.url?.toString() ?: return result
                            AppLogger.log("MURL", url, false)
                            val uri = url.split("/")
                            if (uri.size < 2) {
                                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                view.context?.startActivity(intent)
                                result = true
                            } else if (uri[uri.size - 1].startsWith(finishPageName) && uri[2].startsWith("app.payments.example")) {
                                returnForCheck()
                            } else {
                                if (uri.size > 2 && uri[2].startsWith("play.google.com")) {
                                    webView?.stopLoading()
                                }
                                if (!uri[0].startsWith("http:") && !uri[0].startsWith("https:") && !uri[0].startsWith("data:") && !uri[0].startsWith(
                                        "javascript:"
                                    )
                                ) {
                                    // isSbpPay sends every app link straight to openIntentUri,
                                    // with no deeplink save.
                                    if (sharedViewModel.isSbpPay) {
                                        Log.d("MURL", "sbp")
                                        openIntentUri(url)
                                        result = true
                                    } else {
                                        // попытка открыть оплату Сбер Пей
                                        Log.d("MURL", "sberpay")
                                        val parsedUri = url.toUri()
                                        if (tryOpenDeepLink(parsedUri)) {
                                            val op = sharedViewModel.operation.value!! as CardIssueOperation
                                            goToUrl(op.url)
                                        } else {
                                            openIntentUri(url)
                                        }
                                        result = true
                                    }
                                } else {
                                    try {
                                        val intent = parseBrowsableIntent(url)
                                        // On R and above the platform flag rejects browsers; a
                                        // rejection lands in the catch, which loads the URL in the
                                        // WebView.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                                            startActivity(intent)
                                            pendingReturn = sharedViewModel.isSbpPay
                                            result = true
                                        } else {
                                            val list = context!!.packageManager
                                                .queryIntentActivities(intent, 0)
                                            val apps = excludeKnownApps(list)
                                            // With no non-browser app left after filtering, the
                                            // URL loads in the WebView; one app gets an explicit
                                            // intent and several are left to the system.
                                            if (apps.isNotEmpty()) {
                                                if (apps.size > 1) {
                                                    startActivity(intent)
                                                    pendingReturn = sharedViewModel.isSbpPay
                                                    result = true
                                                } else {
                                                    val info = apps.first()
                                                    val explicitIntent = parseBrowsableIntent(url)
                                                    val activityInfo = info.activityInfo
                                                    explicitIntent.setClassName(
                                                        activityInfo.applicationInfo.packageName,
                                                        activityInfo.name
                                                    )
                                                    startActivity(explicitIntent)
                                                    pendingReturn = sharedViewModel.isSbpPay
                                                    result = true
                                                }
                                            } else {
                                                view.loadUrl(url)
                                            }
                                        }
                                    } catch (_: Exception) {
                                        view.loadUrl(url)
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                    return result
                }
            }
        } catch (e: Exception) {
            val f = requireParentFragment() as VirtualCardIssueFragment
            f.showError(e)
        }
        val f = requireParentFragment() as VirtualCardIssueFragment
        f.onPayViewCreated()

        try {
            // A null operation or one of another type reaches the catch and is shown as an error
            // instead of loading a page.
            val op = sharedViewModel.operation.value!! as CardIssueOperation
            goToUrl(op.url)
        } catch (e: Exception) {
            val f1 = requireParentFragment() as VirtualCardIssueFragment
            f1.showError(e)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Coming back from an external app sends the return and schedules the status check again.
        if (pendingReturn) returnForCheck()
    }
}
