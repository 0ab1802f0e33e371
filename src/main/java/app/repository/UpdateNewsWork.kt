/*
 * Refreshes the cached news for one region and token page. It loads the news list from newsHelper
 * and prunes cache rows that are no longer listed. It then fetches the full item for each id that
 * is not cached yet, running the fetches in parallel in the caller's scope, with
 * UpdateNewsItemWork wrapping each single fetch. The results are turned into NewsItemDB rows, with
 * a read flag derived from a stored date threshold, and inserted in one batch. For regionId 0 it
 * finally sets FeatureFlags.newsCacheAvailable from whether any cached ids remain.
 */
package app.repository

import android.content.Context
import errors.ApiException
import card.mifare.AppLogger
import card.mifare.DateUtils
import card.mifare.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.api.models.news.NewsListItem
import ru.cyvezo.transport.cache.news.NewsItemDB
import java.text.ParseException
import java.text.SimpleDateFormat

class UpdateNewsWork(
    private val worker: NewsWorkerImpl,
    private val regionId: Int,
    private val limit: Int,
    private val offset: Int,
    private val pageSize: Int,
    private val token: String
) {
    /**
     * Wraps a single fetchNews call for one list item so it can run as its own async job; it
     * always passes isPinned false.
     */
    class UpdateNewsItemWork(
        private val worker: NewsWorkerImpl,
        private val item: NewsListItem
    ) {
        suspend operator fun invoke(): News? {
            return worker.fetchNews(item.id, isPinned = false)
        }
    }

    suspend fun update(coroutineScope: CoroutineScope) {
        val res = worker.newsHelper.loadNewsList(regionId, limit)
        // Statuses 0 and 7 are both accepted; any other status throws ApiException before the
        // cache is touched, and a null data field then yields an empty list.
        if (res.status != 0 && res.status != 7) {
            throw ApiException(res.status)
        }
        val newsList: List<NewsListItem> = res.data?.newsList ?: emptyList()

        val prefs = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        val defaultThreshold = prefs.getString("new_news_threshold", "")!!
        val formatter = SimpleDateFormat(DateUtils.getFormat())

        // An unparseable threshold becomes -1, which later skips the threshold branch so read
        // status comes only from the DAO.
        val newsThresholdMillis = try {
            formatter.parse(defaultThreshold).time
        } catch (e: ParseException) {
            -1L
        }

        // An empty list leaves nothing to keep, so outdated rows are removed and the method
        // returns without fetching anything.
        if (newsList.isEmpty()) {
            //обнуляем новости
            worker.newsDao.removeOutdatedNews(regionId, token, offset, pageSize)
            return
        } else {
            // Otherwise drops cached rows absent from the fresh list; the final flag is true only
            // when regionId is 0.
            worker.newsDao.removeAllNotActualNews(newsList, offset, pageSize, token, regionId == 0)
        }

        AppLogger.log("BIG_PICTURE_TEST", "getAllNewsIds", false)
        var cachedIds = worker.newsDao.getAllNewsIds(token, offset, pageSize)
        // Duplicate ids in the cache: clear outdated news and reload the ids; failures are ignored
        try {
            val haveDoubles = cachedIds.distinct().size != cachedIds.size
            if (haveDoubles) {
                worker.newsDao.removeOutdatedNews(regionId, token, offset, pageSize)
                cachedIds = worker.newsDao.getAllNewsIds(token, offset, pageSize)
            }
        } catch (e: Exception) {
        }

        // Only list items whose id is not cached are fetched; for example, list ids 1, 2, 3 with
        // cached id 2 fetch 1 and 3.
        val missingNewsIds = newsList.filterNot { it.id in cachedIds }
        AppLogger.log("BIG_PICTURE_TEST", "insertNews", false)

        // Each fetch is started with async before any is awaited, so they run concurrently.
        // awaitAll rethrows if any fetch fails, and null results are dropped.
        val retrievedNews = missingNewsIds.map {
            return@map coroutineScope.async { return@async UpdateNewsItemWork(worker, it).invoke() }
        }.awaitAll().filterNotNull()
        // Re-checks the cache for each fetched item and keeps only those with no cached row; a DAO
        // exception excludes that item instead of aborting the update.
        val remainIds = retrievedNews.filter { news ->
            AppLogger.log("BIG_PICTURE_TEST", "getNews", false)
            try {
                val cachedNews = worker.newsDao.getNews(news.id, token, offset, pageSize)

                cachedNews.isNullOrEmpty()
            } catch (e: Exception) {
                false
            }
        }

        val temp = remainIds.mapNotNull { news ->
            return@mapNotNull if (worker.isSizeAllowed(news)) {
                val createdMillis = DateUtils.toMillis(news.created)
                val updatedMillis = DateUtils.toMillis(news.updated)
                val isPinned = news.pinned
                // With a valid threshold, news created before it is marked read outright; for
                // example, with threshold 1000, created 900 is read, while created 1200 asks the
                // DAO whether any stored status for that id is true.
                val isRead = if (newsThresholdMillis > 0) {
                    AppLogger.log("BIG_PICTURE_TEST", "getNewsReadStatus-Threshold", false)
                    if (createdMillis >= newsThresholdMillis) worker.newsDao.getNewsReadStatus(news.id)
                        .contains(true) else true
                } else {
                    AppLogger.log("BIG_PICTURE_TEST", "getNewsReadStatus", false)
                    worker.newsDao.getNewsReadStatus(news.id).contains(true)
                }
                NewsItemDB(
                    id = news.id,
                    title = news.title,
                    description = news.description,
                    created = createdMillis,
                    updated = updatedMillis,
                    cardNumber = token,
                    pinned = isPinned,
                    read = isRead,
                    map = news.map,
                    newsOffset = pageSize,
                    category = news.category,
                    regionId = offset
                )
            } else {
                // News that fails isSizeAllowed is stored with an empty title, description and
                // category and marked read. Dates that fail to parse become -1.
                val createdMillis = try {
                    SimpleDateFormat(DateUtils.getFormat()).parse(news.created).time
                } catch (e: ParseException) {
                    -1L
                }
                val updatedMillis = try {
                    SimpleDateFormat(DateUtils.getFormat()).parse(news.updated).time
                } catch (e: ParseException) {
                    -1L
                }
                NewsItemDB(
                    id = news.id,
                    title = "",
                    description = "",
                    created = createdMillis,
                    updated = updatedMillis,
                    cardNumber = token,
                    pinned = news.pinned,
                    read = true,
                    map = news.map,
                    newsOffset = pageSize,
                    category = "",
                    regionId = offset
                )
            }
        }
        // Every row built above, full or stripped, goes in a single insertNews call.
        worker.newsDao.insertNews(temp)

        // The flag is refreshed only for regionId 0. A DAO failure while reading ids counts as no
        // cache, and any other exception leaves the flag unchanged.
        if (regionId == 0) {
            try {
                AppLogger.log("BIG_PICTURE_TEST", "updateNewsCacheAvailable", false)
                val cacheAvailable = try {
                    val ids = worker.newsDao.getAllNewsIds(token, offset, pageSize)
                    ids.isNotEmpty()
                } catch (e: Exception) {
                    false
                }
                FeatureFlags.newsCacheAvailable = cacheAvailable
                AppLogger.log("BIG_PICTURE_TEST", "updateNewsCacheAvailable-complete", false)
            } catch (e: Exception) {
            }
        }
    }
}
