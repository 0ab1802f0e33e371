/*
 * Wraps an AlertDialog.Builder: the setters fill the builder, and show() builds the dialog and
 * keeps it for button clicks and dismiss(). Button colours are stored per button and applied right
 * after showing, because the buttons exist only then.
 */
package alerts

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * The app's message dialog: a title, a message and two buttons whose listeners get the button; a button colour, when
 * given, tints its text.
 */
class MessageDialog(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private val colors = HashMap<Int, Int>()
    private var dialog: AlertDialog? = null

    fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    fun setTitle(title: String) {
        builder.setTitle(title)
    }

    fun setMessage(message: String) {
        builder.setMessage(message)
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_POSITIVE, text, listener, color)

    fun setNegativeButton(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_NEGATIVE, text, listener, color)

    private fun button(which: Int, text: String, listener: View.OnClickListener, color: Int?) {
        // The builder's listener sees only the dialog, so the wrapper passes the shown dialog's
        // button view instead.
        val click = DialogInterface.OnClickListener { _, _ -> listener.onClick(dialog?.getButton(which)) }
        if (which == DialogInterface.BUTTON_POSITIVE) builder.setPositiveButton(text, click) else builder.setNegativeButton(text, click)
        // A null colour leaves the theme colour, or one stored by an earlier call for the same
        // button.
        if (color != null) colors[which] = color
    }

    fun show() {
        // Each call builds a new dialog from the builder; dismiss() reaches only the latest.
        dialog = builder.show().also { shown -> colors.forEach { (which, color) -> shown.getButton(which).setTextColor(color) } }
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
