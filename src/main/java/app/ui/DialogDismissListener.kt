/*
 * A fun interface, so a lambda can serve as the listener.
 */
package app.ui

/** Told when a result sheet closes, with the sheet's code (the balance screen's sheets carry their sector). */
fun interface DialogDismissListener {
    fun onDialogDismiss(code: Int)
}
