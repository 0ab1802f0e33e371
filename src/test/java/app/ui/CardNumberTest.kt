/*
 * Robolectric tests of the card tab's number screen, run on CardTabFixture's activity. A typed or
 * scanned 16-digit number opens the balance the server last saw, and a wrong length is refused
 * until edited. A card tapped with a number typed is attached to it, and a refused camera shows a
 * snackbar. The balance screen's history menu lists the card's operations.
 */
package app.ui

import alerts.AppSnackbar
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.ScanActivity
import ru.cyvezo.transport.fragment.waitFor

class CardNumberTest : CardTabFixture() {
    private val numberScreen get() = top as CardNumberFragment

    /**
     * Opens the number screen from the NFC screen, then fills the field. The grouping of digits is
     * applied as the text is set.
     */
    private fun typeNumber(number: String) {
        nfc.numberButton.performClick()
        numberScreen.cardNumberEditText.setText(number)
    }

    @Test
    fun aTypedNumberOpensTheBalanceTheServerLastSaw() {
        tapCard()
        waitFor { top is CardBalanceFragment }
        tab.closeCard(false)
        typeNumber(CARD)
        // The 16 digits show in groups of three, with the last one alone: 9643100000000011 becomes
        // 964 310 000 000 001 1.
        assertEquals("964 310 000 000 001 1", numberScreen.cardNumberEditText.text.toString())
        click(R.id.buttonBalance)
        waitFor { top is CardBalanceFragment }

        assertTrue(texts().containsAll(listOf("964 310 000 000 001 1", "Баланс: 150.00 ₽")))
        // A balance opened by number shows no "Top up".
        assertFalse(texts().contains("Top up"))
    }

    @Test
    fun aNumberOfAWrongLengthIsRefusedUntilEdited() {
        typeNumber("12345")
        click(R.id.buttonBalance)
        waitFor { numberScreen.cardNumberInputLayout.error != null }

        assertEquals("The card number has 16 digits", numberScreen.cardNumberInputLayout.error)
        // Any edit clears the error, even one that leaves only 6 digits.
        numberScreen.cardNumberEditText.append("6")
        waitFor { numberScreen.cardNumberInputLayout.error == null }
        assertTrue(top is CardNumberFragment)
    }

    @Test
    fun aCardTappedWithItsNumberTypedIsAttached() {
        val shown = tab
        typeNumber(CARD)
        tapCard()
        waitFor { top is CardBalanceFragment }

        assertTrue(texts().contains("Баланс: 150.00 ₽"))
        // The tap is handled inside the same tab instance, and back returns to the number screen
        // that lay under the balance.
        assertSame(shown, tab)
        tab.navigateBack()
        assertTrue(top is CardNumberFragment)
    }

    @Test
    fun aScannedNumberIsChecked() {
        shadowOf(App.getContext() as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        typeNumber("")
        click(R.id.numberAction)
        val scan = shadowOf(activity).nextStartedActivityForResult

        assertEquals(ScanActivity::class.java.name, scan.intent.component!!.className)
        // Hands back a scan result as ScanActivity would, with the number in its NUMBER extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(ScanActivity.NUMBER, CARD))
        waitFor { top is CardBalanceFragment }
    }

    @Test
    fun aRefusedCameraShowsWhyAndNoScanner() {
        typeNumber("")
        click(R.id.numberAction)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(App.getContext().getString(R.string.snackbarErrorCameraPermission), AppSnackbar.message)
        // Drains every started activity until the shadow returns null, then checks that none of
        // them was the scanner.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.component?.className }
        assertFalse(ScanActivity::class.java.name in started.toList())
    }

    @Test
    fun theCardHistoryListsItsOperations() {
        server.newOperation(0, CARD, 1, 5000)
        tapCard()
        waitFor { top is CardBalanceFragment }
        // Rebuilds the options menu, so the history item's visibility is worked out again after
        // the balance loads.
        activity.invalidateOptionsMenu()
        waitFor { (top as CardBalanceFragment).historyMenuItem?.isVisible == true }
        (top as CardBalanceFragment).historyMenuItem!!.actionView!!.performClick()
        waitFor { (top as? MenuFragment)?.view?.findViewById<android.widget.LinearLayout>(R.id.operationsList)?.childCount == 1 }

        assertEquals(listOf("Operation 100 · card 964 310 000 000 001 1", "50.00 ₽ · Waiting for payment"), texts())
    }
}
