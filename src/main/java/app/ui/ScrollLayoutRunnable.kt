/*
 * Sizes the sector strip from measured widths, so it must run after layout.
 */
package app.ui

/** Sets up the balance screen's sector strip once laid out, by [kind]: 0 the scroller one icon wide, 1 the icons of the first page. */
class ScrollLayoutRunnable(private val kind: Int, private val owner: CardBalanceFragment) : Runnable {
    override fun run() {
        if (kind == 0) {
            // A 600 px stack with 3 results gives a 200 px scroller; with no results the integer
            // division throws.
            owner.sectorScroller.layoutParams = owner.sectorScroller.layoutParams.apply { width = owner.sectorIconsStack.width / owner.cardResults.size }
        } else {
            for (index in 0 until owner.sectorIconsStack.childCount) owner.sectorIconsStack.getChildAt(index).alpha = if (index == owner.currentPage) 1f else 0.5f
        }
    }
}
