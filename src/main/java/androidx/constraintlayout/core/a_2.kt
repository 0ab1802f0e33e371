package androidx.constraintlayout.core

import android.view.View
import app.ui.NfcCardFragment
import ru.cyvezo.transport.App

/** App helpers kept under this name. */
object a_2 {
    @JvmStatic
    fun d(group: String, mode: Int, key: String, def: Int): Int =
        App.getContext().getSharedPreferences(group, mode).getInt(key, def)

    /** A numbered step of the card screen's picture on [view]. */
    @JvmStatic
    fun m(fragment: NfcCardFragment, step: Int, view: View) {
    }
}
