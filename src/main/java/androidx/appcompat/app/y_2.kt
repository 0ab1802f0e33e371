package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * The app's message dialog, kept under this name: a title, a message and two buttons whose listeners get the
 * button; a button colour, when given, tints its text. [style] is the caller's dialog kind.
 */
class y_2(context: Context, @Suppress("UNUSED_PARAMETER") style: Int) {
    private val builder = AlertDialog.Builder(context)
    private val colors = HashMap<Int, Int>()
    private var dialog: AlertDialog? = null

    fun d(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    fun h(title: String) {
        builder.setTitle(title)
    }

    fun e(message: String) {
        builder.setMessage(message)
    }

    fun g(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_POSITIVE, text, listener, color)

    fun f(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_NEGATIVE, text, listener, color)

    private fun button(which: Int, text: String, listener: View.OnClickListener, color: Int?) {
        val click = DialogInterface.OnClickListener { _, _ -> listener.onClick(dialog?.getButton(which)) }
        if (which == DialogInterface.BUTTON_POSITIVE) builder.setPositiveButton(text, click) else builder.setNegativeButton(text, click)
        if (color != null) colors[which] = color
    }

    fun i() {
        dialog = builder.show().also { shown -> colors.forEach { (which, color) -> shown.getButton(which).setTextColor(color) } }
    }

    fun b() {
        dialog?.dismiss()
    }
}
