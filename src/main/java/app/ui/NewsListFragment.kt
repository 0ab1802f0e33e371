/*
 * Draws the news shared across the activity as title rows and, on a tap, opens a detail fragment
 * over the list. The opened set remembers ids tapped here, so a title turns normal even before its
 * cached item is marked read. The list is hidden rather than replaced, and it is redrawn from the
 * last news value when it shows again.
 */
package app.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import fragments.NewsDetailFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.fragment.NewsViewModel

/** The news from the cache, refreshed as the list opens; unread titles are bold, and a title opens its item. */
class NewsListFragment : Fragment() {
    /**
     * Scoped to the activity, so the loaded news outlives this fragment's view.
     */
    private val newsViewModel by activityViewModels<NewsViewModel>()
    /**
     * Lives as long as the fragment, not its view, and is a plain field that is not saved.
     */
    private val opened = HashSet<Int>()
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_news_list, container, false)
        list = view.findViewById(R.id.newsList)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        newsViewModel.news.observe(viewLifecycleOwner) { show(it) }
        // Each new view asks for a refresh, and the observer redraws when it arrives.
        newsViewModel.loadNews()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Redrawing on unhide shows titles opened while the list was hidden in normal weight;
        // before any load it draws an empty list.
        if (!hidden) show(newsViewModel.news.value.orEmpty())
    }

    private fun show(news: List<News>) {
        list.removeAllViews()
        for (item in news) {
            val row = layoutInflater.inflate(R.layout.news_item, list, false) as TextView
            row.text = item.title
            // Bold only when the item is neither read nor opened here.
            row.setTypeface(null, if (item.read || item.id in opened) Typeface.NORMAL else Typeface.BOLD)
            row.setOnClickListener { open(item.id) }
            list.addView(row)
        }
    }

    private fun open(id: Int) {
        // Recorded before the detail opens, so the title is normal when the list comes back.
        opened += id
        val activity = requireActivity() as NewMainActivity
        val detail = NewsDetailFragment(id)
        activity.newsDetailFragment = detail
        // The list is hidden, not removed, and the detail is added over it in the content
        // container; this transaction is not added to the back stack.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
            .hide(this)
            .add(R.id.content, detail, "news_detail_fragment")
            .commit()
        activity.setBackButtonVisible(true)
        activity.setToolbarTitle(getString(R.string.appBarTitleNews))
    }
}
