/*
 * Reads cached news rows for a type, language, page and limit from the DAO and turns them into
 * News objects. Each row's millisecond timestamps are formatted with the shared date pattern. Only
 * the first row is returned, and an empty result or any thrown exception gives null.
 */
package app.repository

import android.annotation.SuppressLint
import card.mifare.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import ru.cyvezo.transport.api.models.news.News

internal suspend fun NewsWorkerImpl.getNewsBlock(
  type: Int,
  language: String,
  page: Int,
  limit: Int,
): News? {
  return try {
    val newsDb = newsDao.getNews(type, language, page, limit)
    // Every row is mapped, but firstOrNull keeps only the first, so a page of three rows still
    // yields one item.
    newsDb.map { newsDbItem ->
      News(
        newsDbItem.id,
        newsDbItem.title,
        newsDbItem.description,
        newsDbItem.created.createdDbTimestampToNewsDateFormat(),
        newsDbItem.updated.createdDbTimestampToNewsDateFormat(),
        newsDbItem.pinned,
        newsDbItem.read,
        newsDbItem.map,
        newsDbItem.category
      )
    }.firstOrNull()
  } catch (e: Exception) {
    null
  }
}

@SuppressLint("SimpleDateFormat")
private fun Long.createdDbTimestampToNewsDateFormat(): String {
  // A new formatter is built on every call, so each conversion uses the pattern DateUtils returns
  // at that moment.
  val formatter = SimpleDateFormat(DateUtils.getDatePattern())
  return try {
    formatter.format(Date(this))
  } catch (e: ParseException) {
    ""
  }
}
