/*
 * Fetches the latest non-pinned news item for a type and clears the cached rows for that type,
 * language, page and limit. It then inserts the fetched item unless the DAO lookup keyed by its id
 * finds rows. The full text is stored only when isSizeAllowed accepts the item; otherwise title,
 * description and category are stored empty. The fetched item is returned either way.
 */
package app.repository

import android.annotation.SuppressLint
import card.mifare.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.cache.news.NewsItemDB

internal suspend fun NewsWorkerImpl.getNewsOnlineBlock(
  type: Int,
  language: String,
  page: Int,
  limit: Int
): News? {
  // A failed fetch returns null before the cache is touched.
  val fetchedNews = fetchNews(type, isPinned = false) ?: return null

  newsDao.removeNews(type, language, page, limit)

  var isInsertNeeded = false
  try {
    val dbNews = newsDao.getNews(fetchedNews.id, language, page, limit)
    // Both a null and an empty lookup count as absent, so the item gets inserted.
    if (dbNews == null || dbNews.isEmpty()) {
      isInsertNeeded = true
    }
  } catch (e: Exception) {
    // the fetched news is still returned, just not cached
  }

  if (isInsertNeeded) {
    val news = if (isSizeAllowed(fetchedNews)) {
      NewsItemDB(
        fetchedNews.id,
        fetchedNews.title,
        fetchedNews.description,
        fetchedNews.created.newsDateToCreatedDbTimestamp(),
        fetchedNews.updated.newsDateToCreatedDbTimestamp(),
        language,
        fetchedNews.pinned,
        false,
        fetchedNews.map,
        limit,
        fetchedNews.category,
        page
      )
    } else {
      NewsItemDB(
        fetchedNews.id,
        "",
        "",
        fetchedNews.created.newsDateToCreatedDbTimestamp(),
        fetchedNews.updated.newsDateToCreatedDbTimestamp(),
        language,
        fetchedNews.pinned,
        false,
        fetchedNews.map,
        limit,
        "",
        page
      )
    }

    newsDao.insertNews(news)
  }
  return fetchedNews
}

@SuppressLint("SimpleDateFormat")
private fun String.newsDateToCreatedDbTimestamp(): Long {
  val formatter = SimpleDateFormat(DateUtils.getDatePattern())
  // An unparsable date is stored as -1 instead of a real timestamp.
  return try {
    formatter.parse(this)!!.time
  } catch (e: ParseException) {
    -1
  }
}
