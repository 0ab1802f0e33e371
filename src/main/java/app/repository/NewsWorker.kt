package app.repository

import ru.cyvezo.transport.api.models.news.NewsInfo

/**
 * All calls suspend. News are scoped by region id and card number. The fetch calls return Any? and the
 * save-list call Any, so callers must know the concrete result type.
 */
interface NewsWorker {
    suspend fun fetchNewsList(adresId: Int, cardNumber: String, count: Int, offset: Int): Any?

    suspend fun fetchNewsById(adresId: Int, cardNumber: String, count: Int, offset: Int): Any?

    suspend fun saveNewsList(adresId: Int, count: Int, cardNumber: String, offset: Int, maxCount: Int): Any

    // Mark news as read
    suspend fun readNews(newsId: Int)

    // Update pinned news
    suspend fun updatePinnedNews(count: Int, adresId: Int, cardNumber: String)

    // Get pinned news titles
    suspend fun getPinnedNewsTitles(count: Int, adresId: Int, cardNumber: String): List<NewsInfo>

    suspend fun saveNews(adresId: Int, count: Int, cardNumber: String, offset: Int, maxCount: Int)

    // Check if there are unread news
    suspend fun unreadNewsAvailable(count: Int, adresId: Int, cardNumber: String): Boolean
}
