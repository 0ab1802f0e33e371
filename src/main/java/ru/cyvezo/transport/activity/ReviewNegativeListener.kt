/*
 * A click handler that dismisses a message dialog; for kind 0 it also increases a counter and
 * records the time in shared preferences.
 */
package ru.cyvezo.transport.activity

import alerts.MessageDialog
import android.content.Context
import android.view.View
import ru.cyvezo.transport.App

/** The "No" button of a dialog: closes it; for the review question ([kind] 0) it also counts the question as asked. */
class ReviewNegativeListener(private val dialog: MessageDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind == 0) {
            val prefs = App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE)
            // The count starts from 0 when absent; commit writes at once on the calling thread.
            prefs.edit()
                .putInt("question-count", prefs.getInt("question-count", 0) + 1)
                .putLong("question-last-time", System.currentTimeMillis())
                .commit()
        }
        dialog.dismiss()
    }
}
