/*
 * Marks one news item as read in the database when invoked from a coroutine.
 */
package app.ui

import ru.cyvezo.transport.fragment.NewsViewModel

class NewsReadAction(
    private val model: NewsViewModel,
    private val newsId: Int
) {
    suspend operator fun invoke() {
        model.database.newsDao().setReadForNews(newsId, true)
    }
}
