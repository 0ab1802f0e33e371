/*
 * Stores a loaded link on the drawer fragment, where MenuClickListener reads it when the row is
 * tapped, and shows or hides that row's three views.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer

/** The drawer's links as they load: [kind] 0 the public offer, 1 the documents; a row without a link is hidden. */
class InfoObserver(private val fragment: DrawerBottomSheetFragment, private val kind: Int) : Observer<String> {
    override fun onChanged(value: String) {
        // An empty string makes the row GONE, so it takes no space; any other value shows it.
        val visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
        if (kind == 0) {
            fragment.pendingTitle = value
            listOf(fragment.offer, fragment.offerIcon, fragment.offerLink).forEach { it.visibility = visibility }
        } else {
            fragment.pendingSubtitle = value
            listOf(fragment.documents, fragment.documentsIcon, fragment.documentsLink).forEach { it.visibility = visibility }
        }
    }
}
