/*
 * loadNews asks NewsWorker to refresh the newest page into the cache. It then reads the cached ids
 * for the language and region and fetches each item to publish. The list therefore always comes
 * from the cache, whether or not the refresh succeeded.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.NewsWorker
import app.repository.NewsWorkerImpl
import card.helpers.NewsHelper
import card.helpers.SessionHelper
import card.mifare.AppConfig
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.cache.news.NewsDao

/**
 * The newest page of news, cached under the language and the region; [news] is the cached page after each refresh,
 * also when the refresh fails.
 */
class NewsViewModel : ViewModel() {
    private val dao = NewsDao(App.getContext())
    private val pageSize = 20
    val newsRepository: NewsWorker = ApiClient.apiService().let { NewsWorkerImpl(NewsHelper(SessionHelper(it), it), dao) }
    val database get() = this
    val isLoading = MutableLiveData(false)
    val news = MutableLiveData<List<News>>()

    fun newsDao() = dao

    fun loadNews() {
        viewModelScope.launch {
            isLoading.value = true
            // The language code goes into the cache's cardNumber column, the region id into
            // regionId, and pageSize into newsOffset.
            val scope = Locale.getDefault().language
            val region = AppConfig.regionId
            try {
                try {
                    // A failed refresh is ignored so that the cached page is still shown.
                    newsRepository.saveNews(0, pageSize, scope, region, pageSize)
                } catch (e: Exception) {
                }
                // The SQLite read runs on the IO dispatcher, off the main thread.
                val ids = withContext(Dispatchers.IO) { dao.getAllNewsIds(scope, region, pageSize) }
                // Ids for which the worker returns null are left out of the list.
                news.value = ids.mapNotNull { newsRepository.fetchNewsById(it, scope, pageSize, region) as News? }
            } finally {
                // Runs even if reading the cache throws, so the flag always comes down.
                isLoading.value = false
            }
        }
    }
}
