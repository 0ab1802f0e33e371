/*
 * A Runnable posted by the main activity, where kind picks one action and any other kind does
 * nothing. Kind 2 clears exitPending, so a later Back starts the exit check over.
 */
package screens

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/** [kind] 0: hides the waiting-operation bar; 1: leaves the app after the second Back; 2: the first Back times out. */
class MainActivityTask(private val activity: NewMainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.operationNotification.visibility = View.GONE
            1 -> activity.finishAffinity()
            2 -> activity.exitPending = false
        }
    }
}
