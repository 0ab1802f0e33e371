/*
 * Drives the virtual card screens of the main activity under Robolectric against a stub backend
 * server. A test calls start(), which can first put a card on the phone, and then screen(), which
 * opens the Card tab and returns the laid-out VirtualCardFragment from inside the transport card
 * fragment. From there it works the card pager, sheets, dialogs, launcher shortcuts, WorkManager
 * jobs and the HCE service. It polls with waitFor until the screen or the card worker reaches the
 * expected state. setUp signs in, makes WorkManager synchronous, pauses the Choreographer and
 * turns on NFC and location before any activity exists. tearDown ends the activity, the work
 * database and the server, in that order.
 */
package app.ui

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.ui.faq.VirtualCardAdapter
import card.mifare.AppConfig
import card.mifare.fromHex
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.VirtualCardIssueFragment
import ru.cyvezo.transport.fragment.putPersonalData
import ru.cyvezo.transport.fragment.synchronousWorkManager
import ru.cyvezo.transport.fragment.waitFor
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.HCEService
import ru.cyvezo.transport.virtualcard.NUMBER
import ru.cyvezo.transport.virtualcard.VID
import ru.cyvezo.transport.virtualcard.putCardOnPhone
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer
import work.BackgroundCheck

/** The virtual card screens as the user reaches them: the main activity, its Card tab and the card pager in it. */
@RunWith(RobolectricTestRunner::class)
class VirtualCardScreenTest {
    /**
     * Started as the instance is built, before setUp. JUnit builds a new instance for each test,
     * so every test has its own server, and tearDown closes it.
     */
    private val server = BackendServer().start()
    /**
     * Set only by start(). tearDown reads it, so every test must call start() first.
     */
    private lateinit var controller: ActivityController<NewMainActivity>
    /**
     * A getter, so every use reads the controller's current activity.
     */
    private val activity get() = controller.get()
    /**
     * Read on each use from the CityExport singleton. The card selection and the user's card list
     * are checked here rather than on the screen.
     */
    private val worker get() = CityExport.instance.cardWorker()

    /**
     * Opens the Card tab, then polls until the pager screen has been laid out. The result is not
     * null because waitFor returns only once the condition holds.
     */
    private fun screen(): VirtualCardFragment {
        activity.openCardTab()
        var screen: VirtualCardFragment? = null
        waitFor {
            // The isAdded check keeps childFragmentManager from being read before the transport
            // card fragment is attached, which would throw. The screen is the first
            // VirtualCardFragment among its children.
            screen = activity.transportCardFragment?.takeIf { it.isAdded }?.childFragmentManager?.fragments?.filterIsInstance<VirtualCardFragment>()?.firstOrNull()
            screen?.view?.isLaidOut == true
        }
        return screen!!
    }

    /**
     * The pager's first child is the RecyclerView holding the pages. The holder is null while that
     * position is not bound, which is why the cast is nullable and callers either poll or use !!.
     */
    private fun VirtualCardFragment.page(position: Int) =
        (cardScroller.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position) as VirtualCardAdapter.Page?

    private fun cardStore() = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel), 0)

    /**
     * The newest dialog shown in the process, cast to AlertDialog. It throws if the newest one is
     * another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before
    fun setUp() {
        signIn(server)
        synchronousWorkManager()
        // With the Choreographer paused, frame callbacks run only as the main looper's clock
        // advances. Tests therefore idle the looper or poll to let layout happen.
        ShadowChoreographer.setPaused(true)
        // Must come before the next line, because NfcAdapter.getDefaultAdapter returns null when
        // the package manager lacks the NFC feature.
        shadowOf(App.getContext().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(App.getContext())).setEnabled(true)
        // Granting location up front keeps the splash from stopping on a permission request, so
        // start() can reach Home.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
    }

    /** Starts the app as the launcher does, with [cards] on the phone, and waits for the splash to hand on to Home. */
    private fun start(cards: Boolean = true) {
        // Put on the phone before the activity is built, so the first card load already sees it.
        if (cards) putCardOnPhone()
        // setup() runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(NewMainActivity::class.java).setup()
        waitFor { activity.homeFragment?.isVisible == true }
    }

    @After
    fun tearDown() {
        // Ends the activity so that its work does not carry into the next test.
        controller.pause().stop().destroy()
        WorkManagerImpl.getInstance(App.getContext()).workDatabase.close()
        server.close()
        // Clears the API URL property so the next test does not inherit this server's address.
        System.clearProperty("transport.api.url")
    }

    @Test
    fun thePagerShowsThePhonesCardAndSelectsIt() {
        start()
        // An empty selection means the pager, not the store, has to pick the card.
        cardStore().edit().putString("virtual-card-selected", "").commit()
        val screen = screen()
        // Two pages: the phone's card at position 0 and the new-card page at position 1.
        waitFor { screen.virtualCardAdapter.itemCount == 2 && screen.tabLayout.visibility == View.VISIBLE }
        assertEquals(NUMBER, screen.page(0)!!.number.text.toString())
        // Moving to page 1 and back makes a page change land on position 0, and that change
        // selects the card.
        screen.cardScroller.currentItem = 1
        screen.cardScroller.currentItem = 0
        waitFor { worker.getSelectedCard()?.vid == VID && screen.buttonBalance.text.toString() == "Check balance" }
        assertEquals(View.VISIBLE, screen.buttonBalance.visibility)
    }

    @Test
    fun aCardTheServerFroze() {
        // The first card on the server is given status -2 before start(), so the first load
        // already sees it frozen.
        server.list("virtualCards")[0].addProperty("status", -2)
        start()
        val screen = screen()
        waitFor { screen.cardStateWarningDescription.text.toString() == "Renew the card" }
        assertEquals("The card is frozen. Unfreezing costs 0.00 ₽", screen.warningMessageText.text.toString())
        // Running the action on the screen's model flags every frozen card. Here that is only VID.
        UpdateCardsBlockedAction(screen.virtualCardModel).invoke()
        assertEquals(mapOf(VID to true), screen.virtualCardModel.cardFlags.value)
    }

    @Test
    fun aTapOnTheCardChecksItOnTheServerAndShowsTheResult() {
        start()
        val screen = screen()
        waitFor { screen.virtualCardAdapter.itemCount == 2 }
        // A click on the card page opens a CardBalanceFragment in the transport card fragment. Its
        // result text exists only after the server check, hence the poll for sectorBalance.
        screen.page(0)!!.itemView.performClick()
        var balance: CardBalanceFragment? = null
        waitFor {
            balance = activity.transportCardFragment!!.childFragmentManager.fragments.filterIsInstance<CardBalanceFragment>().firstOrNull()
            balance?.view?.findViewById<TextView>(R.id.sectorBalance) != null
        }
        assertEquals("Status 200, valid till 2030-12-31", balance!!.requireView().findViewById<TextView>(R.id.sectorBalance).text.toString())
        assertTrue(balance!!.sharedViewModel.isVirtual)
    }

    @Test
    fun personalCardDetailsWithTheirFieldTitlesFromTheServer() {
        start()
        // The personal data is stored before refresh(true), so the refresh loads details for VID.
        putPersonalData("""{"perso":{"expdate":"2030-12-31"},"field":{"surname":"Petrov","name_first":"Pyotr","name_last":"Petrov"}}""")
        activity.virtualCardViewModel.refresh(true)
        // the daily field update takes the labels of the details loaded by then
        waitFor { activity.virtualCardViewModel.pCardDetails.value?.containsKey(VID) == true }
        val screen = screen()
        waitFor { screen.virtualCardModel.pCardDetails.value!![VID]?.fields?.any { it.name == "Ivanov" } == true }
        screen.page(0)!!.details.performClick()
        waitFor { screen.pCardDetailsSheet?.view != null }
        // The assertion message is the list of shown texts, so a failure prints what the sheet
        // actually held.
        val shown = texts(screen.pCardDetailsSheet!!.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("Petrov Pyotr ", "Ivanov", "Petrov")))
    }

    @Test
    fun theNfcPictureFollowsTheReaderAndTheNfcSwitch() {
        start()
        val screen = screen()
        waitFor { screen.virtualCardModel.cards.value != null }
        // One second of main-looper time lets the delayed tasks posted by the first card load run
        // before the reader is simulated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The service is built and created directly, so commands reach it without any NFC stack.
        val hce = Robolectric.buildService(HCEService::class.java).create().get()
        // Two command APDUs, sent as a reader would send them. After them the screen shows the
        // transition picture and hides the search picture.
        hce.processCommandApdu("00A4040007F0000000010001".fromHex(), null)
        hce.processCommandApdu("00A40000023F00".fromHex(), null)
        waitFor { screen.nfcTransitionImageView.visibility == View.VISIBLE && screen.nfcSearchImageView.visibility == View.INVISIBLE }
        // Turning the adapter off must switch to the NFC-off picture and text. Turning it back on
        // must bring back the search picture and the reader prompt.
        shadowOf(NfcAdapter.getDefaultAdapter(App.getContext())).setEnabled(false)
        waitFor { screen.nfcOffImageView.visibility == View.VISIBLE }
        assertEquals("NFC is off", screen.cardStateDescription.text.toString())
        shadowOf(NfcAdapter.getDefaultAdapter(App.getContext())).setEnabled(true)
        waitFor { screen.nfcSearchImageView.visibility == View.VISIBLE && screen.nfcOffImageView.visibility == View.INVISIBLE }
        assertEquals("Hold the phone to the reader", screen.cardStateDescription.text.toString())
    }

    @Test
    fun theBackgroundCheckIsAskedForScheduledAndCancelledWithTheLastCard() {
        start()
        val screen = screen()
        // A synchronous read of the unique background-check work. get() blocks on the future,
        // which is possible because WorkManager runs synchronously here.
        fun check() = WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWork(BackgroundCheck.workName()).get()
        waitFor { check().isNotEmpty() }
        // Once the work exists, the newest dialog asks about background work.
        assertEquals(App.getContext().getString(R.string.virtualCardBackgroundWorkControlDialogMessage), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        // Without the user-set key no card is left on the phone. Reopening the tab must then
        // cancel every background-check request.
        cardStore().edit().remove("virtual-card-user-set").commit()
        activity.openCardTab()
        waitFor { check().all { it.state == WorkInfo.State.CANCELLED } }
    }

    @Test
    fun aServerCardIsRestoredFromTheNewCardPage() {
        // With no card on the phone, the first page is the new-card page and its warning button
        // offers to restore the server's card.
        start(cards = false)
        val screen = screen()
        waitFor { screen.buttonWarning.visibility == View.VISIBLE }
        assertEquals("Restore card", screen.buttonWarning.text.toString())
        screen.buttonWarning.performClick()
        // Confirming the dialog restores the card: the worker's user list becomes exactly [VID],
        // and the pager grows to two pages.
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitFor { screen.virtualCardAdapter.itemCount == 2 }
        assertEquals(listOf(VID), worker.getUserCardsList())
        waitFor { screen.page(0)?.number?.text?.toString() == NUMBER }
    }

    @Test
    fun theEditSheetShowsTheCard() {
        start()
        val screen = screen()
        waitFor { screen.virtualCardAdapter.itemCount == 2 }
        // The edit button opens a sheet tagged "VirtualCardHolder" in the screen's child fragment
        // manager. Its text joins the number and the status with a newline.
        screen.page(0)!!.edit.performClick()
        waitFor { screen.childFragmentManager.findFragmentByTag("VirtualCardHolder")?.view != null }
        val sheet = screen.childFragmentManager.findFragmentByTag("VirtualCardHolder")!!.requireView()
        assertEquals("Card $NUMBER\nStatus 200", sheet.findViewById<TextView>(R.id.virtualCardSheetText).text.toString())
    }

    @Test
    fun aLauncherShortcutSelectsItsCardAndOpensTheCardTab() {
        start()
        // The selection is cleared so that only the shortcut can set it.
        cardStore().edit().putString("virtual-card-selected", "").commit()
        val shortcuts = App.getContext().getSystemService(ShortcutManager::class.java).dynamicShortcuts
        // One dynamic shortcut per card, labelled with the card number.
        assertEquals(listOf(NUMBER), shortcuts.map { it.shortLabel.toString() })
        // The shortcut's intent is delivered to the running activity as a new intent. It must
        // select VID and show the Card tab.
        controller.newIntent(Intent(shortcuts[0].intent))
        waitFor { worker.getSelectedCard()?.vid == VID && activity.transportCardFragment?.isVisible == true }
    }

    @Test
    fun theMainScreenFollowsTheCardWorkAndChecksTheCards() {
        start()
        val model = activity.virtualCardViewModel
        // Passes once the model has checked the cards at least twice.
        waitFor { model.retryCount >= 2 }
    }

    /** From the new card page, a card with PIN 4321 is issued: its payment page reaches its finish page. */
    private fun issueToFinishPage(): VirtualCardIssueFragment {
        start()
        val screen = screen()
        waitFor { screen.virtualCardAdapter.itemCount == 2 }
        // Page 1 is the new-card page. Its view is polled until it is laid out, because the pager
        // binds it only after the move.
        screen.cardScroller.currentItem = 1
        waitFor { screen.page(1)?.itemView?.isLaidOut == true }
        screen.page(1)!!.itemView.performClick()
        // A tap on the new-card page opens the first banner sheet. Its action button starts the
        // issue.
        waitFor { screen.mVirtualCardFirstBannerBottomSheetDialogFragment.view != null }
        screen.mVirtualCardFirstBannerBottomSheetDialogFragment.requireView().findViewById<View>(R.id.virtualCardSheetAction).performClick()
        var issue: VirtualCardIssueFragment? = null
        // The issue screen is ready once its profile group has both radio buttons.
        waitFor { issue = activity.virtualCardIssueFragment; issue?.view?.findViewById<RadioGroup>(R.id.issueProfiles)?.childCount == 2 }
        issue!!.requireView().findViewById<EditText>(R.id.issuePin).setText("4321")
        issue!!.requireView().findViewById<View>(R.id.issuePay).performClick()
        var web: WebView? = null
        // The payment child screen's WebView counts only once it has a last loaded URL, because
        // the finish URL is built from it.
        waitFor { web = (issue!!.childScreen as? CardIssuePayFragment)?.view?.findViewById(R.id.webView); web != null && shadowOf(web).lastLoadedUrl != null }
        val finish = shadowOf(web).lastLoadedUrl + "/finish.html"
        // Robolectric's WebView loads nothing, so the finish page is requested from the server
        // here directly.
        URL(finish).readText()
        // The WebView client is handed a main-frame redirect to the finish page without a gesture,
        // as if the payment page had navigated there.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web!!, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(finish)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        return issue!!
    }

    @Test
    fun aNewCardIsIssuedPaidAndComesOntoThePhone() {
        val issue = issueToFinishPage()
        // Issuing is complete when the phone holds two cards and the issue screen has switched to
        // the card pager.
        waitFor { worker.getUserCardsList().size == 2 && issue.childScreen is VirtualCardFragment }
        val cardScreen = issue.childScreen as VirtualCardFragment
        waitFor { cardScreen.mVirtualCardContinueBottomSheetDialogFragment.view != null }
        val text = cardScreen.mVirtualCardContinueBottomSheetDialogFragment.requireView().findViewById<TextView>(R.id.virtualCardSheetText).text
        // The new card is the second in the user's list. The continue sheet shows its number and
        // the PIN entered on the issue screen.
        assertEquals("Card ${worker.getCardNumber(worker.getUserCardsList()[1])}\nPIN 4321", text.toString())
        // Leaving the issue returns to the Card tab with the bottom navigation shown again.
        issue.navigateBack()
        waitFor { activity.transportCardFragment?.isVisible == true }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
    }

    @Test
    fun leavingTheIssuesFinishPageBeforeItsCheckEndsTheCheck() {
        val issue = issueToFinishPage()
        issue.navigateBack()
        // Twelve seconds of main-looper time after leaving. No work of the payment fragment may
        // still be queued, so its finish check ended with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(0, queued(CardIssuePayFragment::class.java))
    }

    @Test
    fun theNfcCheckerEndsWithTheCardTab() {
        start()
        val screen = screen()
        // Switching to Home detaches the card screen. Three seconds later nothing of the screen's
        // NFC checking may still be queued.
        activity.selectHome()
        waitFor { !screen.isAdded }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, queued(VirtualCardFragment::class.java))
    }
}
