/*
 * Tests reading a tapped card on the card tab. Each sector's balance is shown, and an error
 * snackbar appears for an unknown card or a failed write. A paid top-up is written at the next tap
 * and counted in the "review_status" preferences. PushedOperationTest starts the activity as a
 * push would, with the card number and operation id as extras, and checks that the bar it shows
 * leads to the operation being written.
 */
package app.ui

import alerts.AppSnackbar
import android.content.Intent
import card.mifare.fromHex
import card.mifare.toHex
import helpers.AppHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.waitFor
import stubs.backend.BackendServer
import stubs.nfc.FakeMifareCard

class CardReadTest : CardTabFixture() {
    private val reviews get() = App.getContext().getSharedPreferences("review_status", 0)

    /** A top-up of 50 ₽ on sector 1, paid on the payment page. */
    private fun paidTopUp() = server.newOperation(0, CARD, 1, 5000).apply { status = BackendServer.PAID }

    @Test
    fun aTappedCardOpensItsBalance() {
        tapCard()
        waitFor { top is CardBalanceFragment }

        assertTrue(texts().containsAll(listOf("964 310 000 000 001 1", "Sector 1", "Баланс: 150.00 ₽")))
        val balance = top as CardBalanceFragment
        assertEquals(listOf(1, 2), balance.cardResults.map { it.state.sector })
        // One icon for each of the two sectors the card holds.
        assertEquals(2, balance.sectorIconsStack.childCount)
        tab.navigateBack()
        assertTrue(nfc.isVisible)
    }

    @Test
    fun theNfcPollEndsWithTheCardTab() {
        val old = nfc
        activity.selectHome()
        waitFor { !old.isAdded }
        // Leaving the card tab must leave no callback of NfcCardFragment on the main looper.
        assertEquals(0, queued(NfcCardFragment::class.java))
    }

    @Test
    fun aCardTheServerDoesNotKnowShowsErrorMinus21() {
        tapCard(FakeMifareCard("01020304".fromHex()))
        waitFor { nfc.currentState == NfcCardFragment.STATE_ERROR }

        assertEquals(App.getContext().getString(R.string.cardReadErrorCode, -21), AppSnackbar.message)
        assertTrue(nfc.isVisible)
    }

    @Test
    fun aPaidTopUpIsWrittenAtTheNextTapAndCountedForTheReview() {
        // paidTopUp makes the operation directly on the server and marks it paid, as if paid on
        // the payment page, so the next tap writes it.
        val operation = paidTopUp()
        tapCard()
        waitFor { (top as? CardBalanceFragment)?.balanceSheet?.view != null }

        assertTrue(texts().contains("Баланс: 200.00 ₽"))
        assertEquals(listOf("Written to the card", "Operation ${operation.id} is written to the card."), texts((top as CardBalanceFragment).balanceSheet!!.view))
        assertEquals(BackendServer.WRITTEN, operation.status)
        // A successful write raises the count in "review_status" from none to 1.
        assertEquals(1, reviews.getInt("success-writing-count", 0))
    }

    @Test
    fun aFailedWriteShowsMinus22AndClearsTheReviewCount() {
        // Starts from a count of 2 with writeCounted set, so the failed write's resetting of both
        // can be seen.
        reviews.edit().putInt("success-writing-count", 2).commit()
        AppHelpers.writeCounted = true
        paidTopUp()
        card.writable = false
        tapCard()
        waitFor { nfc.currentState == NfcCardFragment.STATE_ERROR }

        assertEquals(App.getContext().getString(R.string.cardReadErrorCode, -22), AppSnackbar.message)
        assertFalse(reviews.contains("success-writing-count"))
        assertFalse(AppHelpers.writeCounted)
    }
}

/** A push about operation 100, paid and waiting for card CARD. */
class PushedOperationTest : CardTabFixture() {
    override val start: Intent get() = Intent().putExtra("number", CARD).putExtra("oid", "100")

    init {
        server.newOperation(0, CARD, 1, 5000).status = BackendServer.PAID
    }

    @Test
    fun aPushedOperationIsWrittenAfterItsBarIsTapped() {
        waitFor { nfc.operationMessageText.text.isNotEmpty() }
        assertEquals("Operation 100 for card 964 310 000 000 001 1 is paid and waits to be written. Tap here.", nfc.operationMessageText.text)

        nfc.operationMessageFrame.performClick()
        assertTrue(nfc.cardNfcViewModel.isOperationPending)
        tapCard()
        waitFor { nfc.operationMessageText.text.startsWith("Operation 100 is written") }
        // The first four bytes of sector 1 now hold 0x4E20 = 20000 kopecks: the 150 ₽ it held plus
        // the 50 ₽ top-up.
        assertEquals("00004E20", card.image(1).copyOf(4).toHex())
    }
}
