/*
 * Opens one news item inside the home fragment. It hides the menu and its search and filter items,
 * marks the item read in the background, and replaces the content container with a
 * NewsDetailFragment. Finally it switches the activity toolbar to show a back button and the news
 * title.
 */
package app.ui

import android.view.View

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.fragment.NewsViewModel
import fragments.NewsDetailFragment
import ru.cyvezo.transport.R

class OpenPinnedNewsAction(
    private val fragment: HomeFragment,
    private val news: NewsInfo,
) {
    
    suspend fun run() {
        fragment.menuVisible = false
        
        try {
            // Failures here are swallowed so the news still opens, but if the search item fails,
            // the filter item is left visible.
            fragment.searchMenuItem().isVisible = false
            fragment.filterMenuItem().isVisible = false
        } catch (_: Exception) {}
        
        // открываем новость во фрагменте
        val viewModel: NewsViewModel = fragment.newsViewModel
        // readNews is launched in the view model's scope and not awaited, so the screen switch
        // below does not wait for it.
        viewModel.viewModelScope.launch {
            viewModel.newsRepository.readNews(news.id)
        }
        // The detail fragment is stored on the home fragment before the transaction, which reads
        // it back through that field.
        fragment.newsFragment = NewsDetailFragment(news.id)
        
        fragment.childFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_without_anim)
            .replace(R.id.content, fragment.newsFragment!!, "news_fragment")
            .commit()
        
        (fragment.activity as NewMainActivity).setBackButtonVisible(true)
        (fragment.activity as NewMainActivity).setToolbarTitle(fragment.getString(R.string.appBarTitleNews), null, false)
    }
}
