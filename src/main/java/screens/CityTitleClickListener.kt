/*
 * Opens the city picker on a tap, but only when the listener was built as clickable and the
 * activity already holds the region's cities; otherwise the tap does nothing.
 */
package screens

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/** A tap on the city in the toolbar (the home title, [kind] 0, or the subtitle, 1): the city picker, when clickable. */
class CityTitleClickListener(private val activity: NewMainActivity, private val clickable: Boolean, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (clickable && activity.mapItems.isNotEmpty()) activity.showCityPicker()
    }
}
