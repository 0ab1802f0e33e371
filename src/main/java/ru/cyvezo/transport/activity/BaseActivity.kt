/*
 * A base activity for the app's screens: hiding the keyboard, one shared snackbar, a session
 * refresh after an auth error, and whether the device counts as a phone. The snackbar is set up
 * through static fields on AppSnackbar before show, and one instance is kept and reused across
 * calls.
 */
package ru.cyvezo.transport.activity

import alerts.AppSnackbar
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import card.helpers.SessionHelper
import com.google.android.material.R as MaterialR
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.helpers.ApiClient

/** What the app's activities share: the root view, the shared snackbar, the sheets' theme and a session refresh. */
open class BaseActivity : AppCompatActivity() {
    var layoutRoot: View? = null
    var snackbar: AppSnackbar? = null

    /** Before another screen comes in: the keyboard goes away. */
    fun prepareTransition() {
        // With no focused view there is no window token to hide the keyboard from.
        val view = currentFocus ?: return
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Shows [message] in the shared snackbar; [type] 0 is a plain message. */
    fun showSnackbar(type: Int, message: String) {
        // The previous snackbar is dismissed first, and the shared fields are then reset with no
        // action text and no listener.
        snackbar?.dismiss()
        AppSnackbar.message = message
        AppSnackbar.actionText = ""
        AppSnackbar.actionListener = null
        AppSnackbar.fragmentManager = supportFragmentManager
        snackbar = (AppSnackbar.instance ?: AppSnackbar().also { AppSnackbar.instance = it }).apply {
            duration = if (type == 0) 3000 else -2
            show()
        }
    }

    /** The server refused the session's signature: a new session is opened for the next calls. */
    fun handleAuthError() {
        lifecycleScope.launch {
            try {
                // A failed refresh is swallowed, and nothing is shown to the user.
                SessionHelper(ApiClient.apiService()).refreshSession()
            } catch (_: Exception) {
            }
        }
    }

    /** Shows or hides the activity's progress overlay, where it has one. */
    open fun showProgress(visible: Boolean) {
    }

    /** The theme of the bottom sheets that the screens open. */
    fun getThemeId(): Int = MaterialR.style.Theme_Design_Light_BottomSheetDialog

    companion object {
        /**
         * A smallest width under 600dp counts as a phone, whatever the orientation.
         */
        @JvmStatic
        fun isPhoneLayout() = App.getContext().resources.configuration.smallestScreenWidthDp < 600
    }
}
