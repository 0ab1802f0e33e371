/*
 * Closes the dialog on every click; only kind 1 also signs the user out, turns the PIN off and
 * returns to the splash screen.
 */
package app.ui

import alerts.MessageDialog
import android.view.View
import helpers.Session
import ru.cyvezo.transport.activity.NewMainActivity

/** A button of a settings dialog; [kind] 1 removes the profile from this phone: the user is signed out and the app starts over. */
class SettingsDialogListener(private val owner: SettingsFragment, private val dialog: MessageDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        if (kind == 1) {
            Session.clear()
            Session.setPinEnabled(false)
            (owner.requireActivity() as NewMainActivity).showSplash()
        }
    }
}
