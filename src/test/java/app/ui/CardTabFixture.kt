/*
 * Shared base for the card tab's UI tests. Each instance starts a BackendServer and a
 * FakeMifareCard; @Before signs in, enables NFC, grants location and launches NewMainActivity on
 * the card tab. The getters activity, tab, nfc and top are read fresh on each use, so they follow
 * fragment changes. tapCard, click, texts, resultSheet and followOnPayPage act on that state as
 * the user, the system and the web view would. queued counts pending main-looper messages whose
 * callbacks belong to a class, by walking the queue's private message list through reflection.
 */
package app.ui

import alerts.AppSnackbar
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import card.mifare.fromHex
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.waitFor
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer
import stubs.nfc.FakeMifareCard
import stubs.nfc.ShadowBasicTagTechnology
import stubs.nfc.ShadowMifareClassic

const val CARD = "9643100000000011"

/** How many callbacks of [owner]'s code (its inner classes and lambdas) wait on the main looper. */
fun queued(owner: Class<*>) =
    generateSequence(ReflectionHelpers.getField<Message?>(Looper.getMainLooper().queue, "mMessages")) { ReflectionHelpers.getField(it, "next") }
        .count { it.callback?.javaClass?.name?.startsWith(owner.name + "$") == true }

/**
 * The main activity as the launcher starts it ([start]'s extras added), signed in as the stand-in's user 7, on the
 * card tab, with the stand-in's transport card at hand (sector 1 holds 150 ₽).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBasicTagTechnology::class, ShadowMifareClassic::class])
abstract class CardTabFixture {
    val server = BackendServer().start()
    /**
     * Sector 1 holds 0x3A98 = 15000 kopecks big-endian in its first four bytes, read as 150 ₽.
     * Sector 2 holds a balance of 0.
     */
    val card = FakeMifareCard("04A1B2C3".fromHex())
        .sector(1, "A0A1A2A3A4A5".fromHex(), ByteArray(48).also { it[2] = 0x3A; it[3] = 0x98.toByte() })
        .sector(2, "B0B1B2B3B4B5".fromHex(), ByteArray(48))
    /**
     * Subclasses override this to add extras to the launch intent; startOnCardTab sets its class.
     */
    open val start = Intent()
    lateinit var controller: ActivityController<NewMainActivity>
    val activity get() = controller.get()
    val tab get() = activity.transportCardFragment!!
    val nfc get() = tab.cardNfcFragment!!
    /** The card tab's screen on top. */
    val top: Fragment get() = tab.childFragmentManager.fragments.last { it.isVisible }

    @Before
    fun startOnCardTab() {
        signIn(server)
        AppSnackbar.instance = null
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        // The device reports NFC and an enabled adapter, so the card tab's NFC screen can show.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        controller = Robolectric.buildActivity(NewMainActivity::class.java, start.setClass(app, NewMainActivity::class.java)).setup()
        waitFor { activity.navigation.menu.size() > 0 }
        // The launch intent may already open the card tab; otherwise the test goes there itself.
        if (activity.transportCardFragment == null) activity.goToCard()
        waitFor { activity.transportCardFragment?.cardNfcFragment?.isVisible == true }
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    /**
     * Delivers the tag as the system would on a tap, through a new tech-discovered intent to the
     * running activity.
     */
    fun tapCard(card: FakeMifareCard = this.card) =
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag()))

    fun click(id: Int) = top.requireView().findViewById<View>(id).performClick()

    /**
     * Collects the texts of visible TextViews depth-first. A hidden view hides its whole subtree,
     * and a screen with no view gives an empty list.
     */
    fun texts(view: View? = top.view): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** The main activity's result sheet, once shown. */
    fun resultSheet(): List<String> {
        waitFor { activity.supportFragmentManager.findFragmentByTag(CompleteOperationBottomSheet.TAG)?.view != null }
        return texts(activity.supportFragmentManager.findFragmentByTag(CompleteOperationBottomSheet.TAG)!!.view)
    }

    /** A tap on the link [id] of the payment page shown, as the web view passes it on. */
    fun followOnPayPage(id: String): Boolean {
        // Fetches the page last loaded into the web view and finds the anchor with the given id.
        // Its href is resolved against the page URL, and the link is offered to the WebViewClient
        // as a main-frame GET with a user gesture.
        val web = top.requireView().findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).lastLoadedUrl
        val link = java.net.URI(page).resolve(Regex("id=\"$id\" href=\"([^\"]+)\"").find(URL(page).readText())!!.groupValues[1]).toString()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the app took the link over. On false the web view would load it itself, so
        // the link is fetched here instead.
        return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request).also { if (!it) URL(link).readText() }
    }
}
