package app.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import card.mifare.fromHex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.waitFor
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer
import stubs.nfc.FakeMifareCard
import stubs.nfc.ShadowBasicTagTechnology
import stubs.nfc.ShadowMifareClassic

/** The main activity as the launcher starts it, signed in, on the card tab, with the stand-in's card at hand. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBasicTagTechnology::class, ShadowMifareClassic::class])
open class CardTabFixture {
    val server = BackendServer().start()
    val card = FakeMifareCard("04A1B2C3".fromHex())
        .sector(1, "A0A1A2A3A4A5".fromHex(), balance(15000))
        .sector(2, "B0B1B2B3B4B5".fromHex(), balance(0))
    lateinit var controller: ActivityController<NewMainActivity>
    val activity get() = controller.get()
    val tab get() = activity.transportCardFragment!!
    /** The card tab's screen on top. */
    val top: Fragment get() = tab.childFragmentManager.fragments.last { it.isVisible }

    private fun balance(kopecks: Int) = ByteArray(48).also { for (i in 0..3) it[i] = (kopecks shr (24 - 8 * i)).toByte() }

    @Before
    fun startOnCardTab() {
        signIn(server)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        controller = Robolectric.buildActivity(NewMainActivity::class.java).setup()
        activity.goToMain()
        activity.goToCard()
        waitFor { activity.transportCardFragment?.cardNfcFragment?.isVisible == true }
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    fun tapCard() = controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag()))

    fun texts(view: View? = top.view): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}

class CardTabTest : CardTabFixture() {
    @Test
    fun aTappedCardOpensItsBalance() {
        tapCard()
        waitFor { top is CardBalanceFragment }
        println(texts())
        assertTrue(texts().contains("964 310 000 000 001 1"))
    }
}
