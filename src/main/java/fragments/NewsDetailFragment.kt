/*
 * Inflates the news detail layout, then loads the item in a coroutine tied to the view's
 * lifecycle, fills in the title, the date and the HTML text, and marks the item read through
 * NewsReadAction.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.ui.NewsReadAction
import card.mifare.AppConfig
import java.util.Locale
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.fragment.NewsViewModel

/** One news item, [newsId], from the cache (from the server when it isn't there); opening it marks it read. */
class NewsDetailFragment(private val newsId: Int = 0) : Fragment() {
    private val newsViewModel by activityViewModels<NewsViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_news_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view lifecycle's scope cancels the load when the view is destroyed, so the views are
        // never set after that point.
        viewLifecycleOwner.lifecycleScope.launch {
            val repository = newsViewModel.newsRepository
            // The device language is passed as the lookup's scope, together with a page size of 20
            // and the current region.
            val scope = Locale.getDefault().language
            val news = (repository.fetchNewsById(newsId, scope, PAGE, AppConfig.regionId)
                ?: repository.fetchNewsList(newsId, scope, PAGE, AppConfig.regionId)) as News?
            view.findViewById<TextView>(R.id.newsTitle).text = news?.title
            view.findViewById<TextView>(R.id.newsDate).text = news?.created
            view.findViewById<TextView>(R.id.newsText).text = HtmlCompat.fromHtml(news?.description.orEmpty(), 0)
            // Runs after the views are filled, so the item only counts as read once it has been
            // shown.
            NewsReadAction(newsViewModel, newsId)()
        }
    }

    private companion object {
        const val PAGE = 20
    }
}
