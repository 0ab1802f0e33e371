/*
 * One click listener for several buttons. first and second carry objects specific to each kind and
 * are cast inside its branch, so a wrong pairing throws ClassCastException. Kinds not listed do
 * nothing.
 */
package listeners

import alerts.MessageDialog
import android.view.View
import app.ui.HomeFragment
import app.ui.NfcCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Clicks of the main activity, by [kind]: 1 "Yes" to the review question (the store's review flow starts), 21 the
 * waiting-operation bar on Home and 19 the one on the card screen (the operation is made ready for the next tap).
 */
class MainClickListener(private val kind: Int, private val first: Any?, private val second: Any?) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                val activity = first as NewMainActivity
                // The flag is committed before the review is requested, so it is stored even if
                // the review flow never appears.
                App.getContext().getSharedPreferences("review_status", 0).edit().putBoolean("viewed-before", true).commit()
                // With no review manager, only the flag is stored and the dialog is dismissed.
                activity.reviewManager?.let { manager ->
                    manager.requestReviewFlow().addOnCompleteListener { request ->
                        if (request.isSuccessful) manager.launchReviewFlow(activity, request.result)
                    }
                }
                (second as MessageDialog).dismiss()
            }
            // For kind 21, second is the request id; kind 19 swaps the roles, with first the id
            // and second the fragment.
            21 -> (first as HomeFragment).openWaitingOperation(second as Int?)
            19 -> (second as NfcCardFragment).cardNfcViewModel.openWaitingOperation(first as Int?)
        }
    }
}
