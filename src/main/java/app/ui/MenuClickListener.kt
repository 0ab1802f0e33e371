/*
 * Link rows open the URL that InfoObserver stored, every tap dismisses the sheet, and screen rows
 * then ask the main activity to navigate.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/** A tap on a row of the drawer ([kind]: the row's text or icon); the drawer closes and the row's screen opens. */
class MenuClickListener(private val fragment: DrawerBottomSheetFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The activity is read before dismiss(), so navigation does not depend on the sheet still
        // being attached.
        val activity = fragment.activity as? NewMainActivity
        when (kind) {
            // Both link groups read the values InfoObserver stored and differ only in which link
            // they open.
            10, 12, 13 -> fragment.openUrl(fragment.pendingTitle)
            14, 15, 16 -> fragment.openUrl(fragment.pendingSubtitle)
        }
        fragment.dismiss()
        // Without the main activity nothing navigates, but the sheet has still been dismissed and
        // any link opened.
        activity ?: return
        // Kinds not listed here, such as the link kinds, only dismiss the sheet.
        when (kind) {
            11, 17 -> activity.goToProfile()
            18, 19 -> activity.goToCard()
            20, 21 -> activity.goHome()
            22, 23 -> activity.openDrawerItem(DrawerBottomSheetFragment.SELECT_ABOUT)
            24, 1 -> activity.selectMap()
            2, 3 -> activity.openDrawerItem(DrawerBottomSheetFragment.SELECT_SUPPORT)
            4, 5 -> activity.openDrawerItem(DrawerBottomSheetFragment.SELECT_FAQ)
            6, 7 -> activity.openDrawerItem(DrawerBottomSheetFragment.SELECT_NEWS)
            8, 9 -> activity.openDrawerItem(DrawerBottomSheetFragment.SELECT_HISTORY)
        }
    }
}
