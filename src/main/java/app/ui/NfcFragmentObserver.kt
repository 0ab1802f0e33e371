package app.ui

import androidx.lifecycle.Observer

/** The card screen's observers of its view models, by [kind]. */
class NfcFragmentObserver(private val fragment: NfcCardFragment, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
    }
}
