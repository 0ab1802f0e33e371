/*
 * Runs as a Runnable so it can be posted, and builds a fresh MessageDialog on each run. Its
 * strings, and the intent for the NFC settings screen, go through host rather than activity.
 */
package screens

import alerts.MessageDialog
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/** Asks the user to switch NFC on, with a way to the phone's NFC settings. */
class NfcOffDialog(private val activity: NewMainActivity, private val host: Activity) : Runnable {
    override fun run() {
        // A posted run can arrive after the activity has begun finishing, and then no dialog is
        // shown.
        if (activity.isFinishing) return
        val dialog = MessageDialog(host)
        dialog.setCancelable(true)
        dialog.setMessage(host.getString(R.string.nfcOffDialogMessage))
        dialog.setPositiveButton(host.getString(R.string.nfcOffDialogPositive), { host.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }, null)
        dialog.setNegativeButton(host.getString(R.string.nfcOffDialogNegative), { dialog.dismiss() }, null)
        dialog.show()
    }
}
