/*
 * Routes clicks on the NFC card screen by the kind fixed at construction, so one class serves
 * several views; a kind outside 0 to 3 makes the click do nothing.
 */
package app.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import ru.cyvezo.transport.activity.TransportCardFragment

/** The card screen's clicks, by [kind]: 0 closes the operation bar, 1 the card number, 2/3 the NFC question. */
class NfcFragmentClickListener(private val fragment: NfcCardFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> fragment.operationMessageFrame.visibility = View.GONE
            // requireParentFragment throws unless this fragment is nested, and the cast throws
            // unless that parent is a TransportCardFragment.
            1 -> (fragment.requireParentFragment() as TransportCardFragment).openCardNumber()
            2 -> {
                fragment.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                fragment.permissionDialog?.dismiss()
            }
            3 -> fragment.permissionDialog?.dismiss()
        }
    }
}
