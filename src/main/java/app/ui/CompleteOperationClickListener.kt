/*
 * Handles taps on an operation result sheet by opening the operation's details and closing the
 * sheet.
 */
package app.ui

import android.view.View
import card.mifare.AppLogger
import ru.cyvezo.transport.activity.NewMainActivity

/** A tap on a result sheet of type [code]: the operation's details open (in the card tab when shown) and the sheet closes. */
class CompleteOperationClickListener(private val sheet: CompleteOperationBottomSheet, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        AppLogger.log("OP_DIALOG", "CLICK $code")
        // Throws unless the sheet sits in a NewMainActivity.
        val activity = sheet.requireActivity() as NewMainActivity
        val card = activity.transportCardFragment
        // operationNumber must be set when the card tab is visible; otherwise the operations
        // screen opens.
        if (card?.isVisible == true) card.openOperation(sheet.operationNumber!!) else activity.goToOperationsFragment()
        sheet.dismiss()
    }
}
