/*
 * Switches the main activity's content to the operations list, after the same toolbar, background
 * and bottom-sheet preparation used for news detail. The MenuFragment receives number, which may
 * be null, and the activity keeps it in menuFragment.
 */
package screens

import android.view.View
import app.ui.MenuFragment
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/** Opens the list of the user's operations (history and pending payments), for one card when [number] is given. */
class ShowOperations(
    private val activity: NewMainActivity,
    private val number: String?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.prepareTransition()
        activity.setToolbarType(activity.toolbarWhiteType, null)
        activity.blueBG.visibility = View.GONE
        activity.dismissBottomSheets()
        val menu = MenuFragment(number)
        activity.menuFragment = menu
        // This replaces the content container's fragment under the tag menu_fragment, with slide
        // animations from top and bottom, and adds nothing to the back stack.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
            .replace(R.id.content, menu, "menu_fragment")
            .commit()
        // The back arrow is hidden for this screen.
        activity.setBackButtonVisible(false)
        activity.setToolbarTitle(activity.getString(R.string.appBarTitleOperations))
    }
}
