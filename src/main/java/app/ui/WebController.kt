/*
 * Wraps a WebView so that its page's file and location requests reach NewMainActivity. The chrome
 * client stores the pending callback and origin, then starts the file chooser or the location
 * permission request. These requests are answered later through onFilesChosen or the held
 * geolocationCallback.
 */
package app.ui

import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * A screen's web view and what its page asked for: a file (with the camera when the page captures), the user's
 * position (answered once the location permission is), and Back through the page's history; Back on its first page
 * hides the web view and tells [onClosed].
 */
class WebController(private val activity: NewMainActivity, val webView: WebView, private val onClosed: () -> Unit = {}) {
    var geolocationCallback: GeolocationPermissions.Callback? = null
    var geolocationOrigin: String? = null
    var cameraRequested = false
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.setGeolocationEnabled(true)
        // A plain WebViewClient keeps link loads inside this web view.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser still waiting is answered with null first, so each callback gets
                // exactly one answer.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                cameraRequested = params.isCaptureEnabled
                activity.openFileChooser()
                // true says the app will answer callback itself.
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Origin and callback stay held until the permission result; the page's prompt is
                // answered only through them.
                geolocationOrigin = origin
                geolocationCallback = callback
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                    activity.locationPermissionRequestCode,
                )
            }
        }
    }

    /** Shows [url] in the web view. */
    fun open(url: String) {
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    fun goBack() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // With no history left, the web view is hidden rather than finished, and onClosed lets
            // the owner react.
            webView.visibility = View.GONE
            onClosed()
        }
    }

    /** The files the user chose for the page; an empty choice tells the page that none was. */
    fun onFilesChosen(files: Array<out Uri?>) {
        // Nulls and Uri.EMPTY are dropped, so [a, null, Uri.EMPTY] sends [a]. Clearing the
        // callback afterwards keeps a later chooser from answering it again.
        fileCallback?.onReceiveValue(files.filterNotNull().filter { it != Uri.EMPTY }.toTypedArray())
        fileCallback = null
    }
}
