package app.ui

import android.view.View

/** The card screen's clicks, by [kind]: 0 closes the operation bar, 1 the card number, 2/3 the NFC question. */
class NfcFragmentClickListener(private val fragment: NfcCardFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
