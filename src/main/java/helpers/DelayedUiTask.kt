/*
 * A Runnable for a background thread. It blocks that thread for one second, then posts the task to
 * the UI thread only if the activity is not paused at that moment.
 */
package helpers

import ru.cyvezo.transport.activity.NewMainActivity

/** Runs [task] on the screen's thread a moment after the activity came to the front, unless it has left again. */
class DelayedUiTask(@Suppress("UNUSED_PARAMETER") kind: Int, private val activity: NewMainActivity, private val task: Runnable) : Runnable {
    override fun run() {
        Thread.sleep(1000)
        if (!activity.paused) activity.runOnUiThread(task)
    }
}
