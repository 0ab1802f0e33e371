/*
 * Shows one snackbar at a time as a dialog fragment pinned to the bottom of the window. The
 * message, action text, listener and fragment manager sit in the companion, and SnackbarFragment
 * reads them only when its view is built, so they must be set before show(). show() removes any
 * earlier snackbar, shows the new one at once, and posts its dismissal on a main-looper handler
 * unless duration is -2.
 */
package alerts

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import ru.cyvezo.transport.R

/**
 * The app's snackbar: one shared instance shows [message] with an optional action at the bottom of the screen, over
 * the screen without taking its touches, for [duration] ms (-2: until dismissed).
 */
class AppSnackbar {
    var duration = 3000
    /**
     * The fragment now on screen, or null; show() and dismiss() keep it current.
     */
    var fragment: DialogFragment? = null

    fun show() {
        // Dismissing first keeps a single snackbar on screen when show() is called again.
        dismiss()
        // Without a fragment manager nothing is shown and no timer is posted.
        val manager = fragmentManager ?: return
        // showNow commits synchronously, so isAdded is already true when dismiss() later checks
        // it.
        fragment = SnackbarFragment().also { it.showNow(manager, TAG) }
        // The handler is made once on the main looper and reused; one bound to another looper is
        // replaced.
        if (handler?.looper != Looper.getMainLooper()) handler = Handler(Looper.getMainLooper())
        if (duration != -2) handler?.postDelayed({ dismiss() }, duration.toLong())
    }

    fun dismiss() {
        // Only an added fragment is dismissed; the state-loss variant also works after the
        // activity has saved its state.
        fragment?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        fragment = null
    }

    class SnackbarFragment : DialogFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.app_snackbar, container, false)
            view.findViewById<TextView>(R.id.snackbarMessage).text = message
            view.findViewById<Button>(R.id.snackbarAction).apply {
                text = actionText
                // An empty action text hides the button and frees its space.
                visibility = if (actionText.isEmpty()) View.GONE else View.VISIBLE
                // The listener gets the button view, then the snackbar closes through the shared
                // instance, if one is set.
                setOnClickListener { v -> actionListener?.onClick(v); instance?.dismiss() }
            }
            return view
        }

        override fun onStart() {
            super.onStart()
            dialog?.window?.apply {
                setGravity(Gravity.BOTTOM)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Touches outside the snackbar reach the screen beneath, and the snackbar never
                // takes focus or the keyboard.
                addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                // Removes the dialog's default dimming of the screen behind.
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
    }

    companion object {
        private const val TAG = "AppSnackbar"
        var message = ""
        var actionText = ""
        var actionListener: View.OnClickListener? = null
        var handler: Handler? = null
        var fragmentManager: FragmentManager? = null
        var instance: AppSnackbar? = null
    }
}
