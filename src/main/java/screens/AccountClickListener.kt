/*
 * Sends a tap to sign-up or to the profile, depending on kind. Kind 0 opens sign-up and every
 * other kind opens the profile.
 */
package screens

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/** [kind] 0: the "Register" action of the snackbar opens sign-up; 1: the profile icon of the home toolbar. */
class AccountClickListener(private val activity: NewMainActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind == 0) activity.goToSignupFragment(true) else activity.goToProfile()
    }
}
