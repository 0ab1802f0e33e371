package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.waitFor
import stubs.backend.BackendServer

class CardPaymentTest : CardTabFixture() {
    /**
     * The app's "settings" SharedPreferences, opened in private mode (0).
     */
    private val settings get() = App.getContext().getSharedPreferences("settings", 0)

    /** Tap, top up sector 1 by 50 ₽, pay by [way]: the payment page shows. */
    private fun openPaymentPage(way: Int) {
        tapCard()
        waitFor { top is CardBalanceFragment }
        click(R.id.sectorTopUp)
        // Runs the click's posted work, so the amount dialog exists before it is fetched.
        ShadowLooper.idleMainLooper()
        val amount = ShadowDialog.getLatestDialog() as AlertDialog
        // 50 ₽ is created as an operation of 5000 kopecks, as the tests check.
        amount.findViewById<EditText>(R.id.amountInput)!!.setText("50")
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { top is PaymentSelectFragment }
        assertTrue(texts().contains("964 310 000 000 001 1"))
        click(way)
        waitFor { top is PayFragment }
    }

    @Test
    fun aTopUpIsPaidOnThePaymentPage() {
        openPaymentPage(R.id.bankCardButton)
        val operation = server.operations.values.single()
        assertEquals(5000, operation.amount)

        // False means the web view keeps the link itself. The fixture then fetches it, and the
        // server marks the operation paid.
        assertFalse(followOnPayPage("pay"))
        assertEquals(BackendServer.PAID, operation.status)
        assertEquals(listOf("Waiting for the card", "Operation ${operation.id} is paid. Hold the card to the phone to write it."), resultSheet())
        assertTrue(tab.isOnRootScreen())
    }

    @Test
    fun aPaymentInABankAppComesBackToTheCardTab() {
        openPaymentPage(R.id.bankCardButton)
        val operation = server.operations.values.single()

        assertTrue(followOnPayPage("bank"))
        assertEquals(Uri.parse("bankapp://pay?operation=${operation.id}"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(settings.contains("deeplink-operation"))
        // The payment finishes on the server while the app is away. The return link then shows the
        // saved operation and removes the key.
        URL(server.url + "pay/${operation.id}/finish.html").readText()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("transpay-40://payment/complete")))

        assertEquals("Operation ${operation.id} is paid. Hold the card to the phone to write it.", resultSheet()[1])
        assertFalse(settings.contains("deeplink-operation"))
    }

    @Test
    fun aBankAppLinkOfACardPaymentGoesOnlyToAppsThatTakeWebLinks() {
        openPaymentPage(R.id.bankCardButton)

        assertTrue(followOnPayPage("bank"))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun leavingThePaidPageBeforeItsCheckEndsTheCheck() {
        openPaymentPage(R.id.bankCardButton)
        assertFalse(followOnPayPage("pay"))
        tab.navigateBack()
        // Advances the main looper by 12 seconds, so any check PayFragment scheduled would have
        // come due; none may still be queued.
        ShadowLooper.idleMainLooper(12, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0, queued(PayFragment::class.java))
    }

    @Test
    fun anSbpPaymentGoesToTheBankAppWithNothingSaved() {
        openPaymentPage(R.id.sbpButton)

        assertTrue(followOnPayPage("bank"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("bankapp", started.data!!.scheme)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        // An SBP payment leaves no operation saved for the return link.
        assertFalse(settings.contains("deeplink-operation"))
    }

    @Test
    fun aReturnWithNoSavedOperationOpensThePendingOperations() {
        server.newOperation(0, CARD, 1, 5000).status = BackendServer.PAID
        // With no saved operation, the return link opens the list of operations, where the paid
        // one shows.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("transpay-40://payment/complete")))
        waitFor { activity.menuFragment?.view?.findViewById<android.widget.LinearLayout>(R.id.operationsList)?.childCount == 1 }

        assertEquals(listOf("Operation 100 · card 964 310 000 000 001 1", "50.00 ₽ · Paid, waiting to be written to the card"), texts(activity.menuFragment!!.view))
    }
}
