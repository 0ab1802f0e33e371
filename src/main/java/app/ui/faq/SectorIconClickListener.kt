/*
 * Moves the balance pager, with smooth scrolling, to a sector's page when the icon's code is 4;
 * other codes do nothing.
 */
package app.ui.faq

import android.view.View
import app.ui.CardBalanceFragment

/** A click on the balance screen's sector strip, by [code]: 4 moves the pager to the icon's page. */
class SectorIconClickListener(private val position: Int, private val code: Int, private val owner: CardBalanceFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (code == 4) owner.balancePager.setCurrentItem(position, true)
    }
}
