package app.ui

import android.view.View
import androidx.appcompat.app.y_2
import helpers.Session
import ru.cyvezo.transport.activity.NewMainActivity

/** A button of a settings dialog; [kind] 1 removes the profile from this phone: the user is signed out and the app starts over. */
class SettingsDialogListener(private val owner: SettingsFragment, private val dialog: y_2, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.b()
        if (kind == 1) {
            Session.clear()
            Session.setPinEnabled(false)
            (owner.requireActivity() as NewMainActivity).showSplash()
        }
    }
}
