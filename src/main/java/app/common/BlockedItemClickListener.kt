/*
 * Handles a tap on a menu row that is still locked.
 */
package app.common

import android.view.View
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity

/** A menu row that the user can't open yet ([kind]: the row): a row that needs an account asks to register. */
class BlockedItemClickListener(private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only kinds 16–19 and 24–25 react, and only on NewMainActivity; any other tap does
        // nothing.
        if (kind in 16..19 || kind in 24..25) (App.currentActivity as? NewMainActivity)?.showRegistrationSnackbar()
    }
}
