/*
 * Pads the activity's root view by the status-bar height at the top and the navigation-bar height
 * at the bottom each time insets arrive. It then lets the view apply the insets in its usual way
 * and returns that result.
 */
package screens

import android.view.View
import android.view.WindowInsets
import ru.cyvezo.transport.activity.NewMainActivity

/** Keeps the screen's content clear of the status and navigation bars. */
class SystemBarsInsetsListener(private val activity: NewMainActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        activity.rootView.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
        return v.onApplyWindowInsets(insets)
    }
}
