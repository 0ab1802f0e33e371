/*
 * Switches the main activity's content to the detail of one news item. It prepares the transition,
 * sets the white toolbar, hides the coloured background and closes bottom sheets. Then it puts the
 * new fragment in place, and the activity keeps it in newsDetailFragment for later calls.
 */
package screens

import android.view.View
import fragments.NewsDetailFragment
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/** Opens the news item [newsId] (a push's "nid") over the main screens. */
class ShowNewsDetail(
    private val activity: NewMainActivity,
    private val newsId: Int,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.prepareTransition()
        activity.setToolbarType(activity.toolbarWhiteType, null)
        activity.blueBG.visibility = View.GONE
        activity.dismissBottomSheets()
        val detail = NewsDetailFragment(newsId)
        activity.newsDetailFragment = detail
        // This replaces whatever fragment the content container holds, under the tag
        // news_detail_fragment, sliding in from the left. It is not added to the back stack.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
            .replace(R.id.content, detail, "news_detail_fragment")
            .commit()
        // The back arrow is shown here, unlike the operations list, which hides it.
        activity.setBackButtonVisible(true)
        activity.setToolbarTitle(activity.getString(R.string.appBarTitleNews))
    }
}
