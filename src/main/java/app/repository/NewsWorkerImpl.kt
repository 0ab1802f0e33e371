/*
 * Keeps a local news cache for one region id and card number in step with a remote service, using
 * NewsHelper for network calls and NewsDao for storage. Every public call switches to
 * Dispatchers.IO. The list fetch and save calls hand off to getNewsOnlineBlock, getNewsBlock and
 * UpdateNewsWork. The pinned-news sync runs in a fixed order: fetch the pinned list, drop stale
 * rows, refresh flags, load missing items in parallel, then insert them. Reads, titles and unread
 * checks go only to the DAO, so they show what the last sync stored.
 */
package app.repository

import android.content.Context
import card.helpers.NewsHelper
import errors.ApiException
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.cache.news.NewsDao
import ru.cyvezo.transport.cache.news.NewsItemDB
import card.mifare.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Both dependencies and the helpers fetchNews and isSizeAllowed are internal, so code in the same
 * module can reach them, including UpdateNewsWork, which receives this instance as its worker.
 */
class NewsWorkerImpl(
    internal val newsHelper: NewsHelper,
    internal val newsDao: NewsDao
) : NewsWorker {
    /**
     * Arguments are renamed on the way through: the region id becomes type, the card number
     * becomes language, count becomes limit and offset becomes page; the untyped result is
     * returned unchanged.
     */
    override suspend fun fetchNewsList(adresId: Int, cardNumber: String, count: Int, offset: Int): Any? {
        return withContext(Dispatchers.IO) {
            getNewsOnlineBlock(
                type = adresId,
                language = cardNumber,
                limit = count,
                page = offset
            )
        }
    }

    override suspend fun fetchNewsById(adresId: Int, cardNumber: String, count: Int, offset: Int): Any? {
        return withContext(Dispatchers.IO) {
            getNewsBlock(
                type = adresId,
                language = cardNumber,
                limit = count,
                page = offset
            )
        }
    }

    /**
     * Builds the same UpdateNewsWork as saveNews and passes it the IO coroutine scope, but returns
     * the result of update.
     */
    override suspend fun saveNewsList(adresId: Int, count: Int, cardNumber: String, offset: Int, maxCount: Int): Any {
        return withContext(Dispatchers.IO) {
            UpdateNewsWork(
                regionId = adresId,
                pageSize = count,
                limit = maxCount,
                offset = offset,
                token = cardNumber,
                worker = this@NewsWorkerImpl
            ).update(this)
        }
    }

    /**
     * The DAO call gets only the news id, with no region or card number.
     */
    override suspend fun readNews(newsId: Int) {
        withContext(Dispatchers.IO) {
            newsDao.setReadForNews(newsId = newsId, read = true)
        }
    }

    /**
     * The count argument is passed to the DAO as its offset and stored as newsOffset on every
     * inserted row, so it is part of the cache key along with region and card number.
     */
    override suspend fun updatePinnedNews(count: Int, adresId: Int, cardNumber: String) {
        withContext(Dispatchers.IO) {
            val responce = newsHelper.fetchPinnedList()
            // Statuses 0 and 7 both count as success; any other status throws ApiException
            // carrying that status.
            if (
                responce.status == 0 ||
                responce.status == 7
            ) {
                (responce.data?.newsPinnedList ?: emptyList()).let { pinnedNewsFromServer ->
                    if (pinnedNewsFromServer.isEmpty()) {
                        // An empty or missing server list clears the pinned flags for this scope
                        // and ends the sync, so nothing below runs.
                        newsDao.clearAllPinnedFlag(
                            cardNumber = cardNumber,
                            regionId = adresId,
                            offset = count
                        )
                        return@withContext
                    }

                    // Stale pinned rows are removed before flags are refreshed, so the flag update
                    // only touches news the server still lists.
                    newsDao.removeAllNotActualPinnedNews(
                        listOfPinnedNews = pinnedNewsFromServer,
                        regionId = adresId,
                        cardNumber = cardNumber
                    )
                    newsDao.updatePinnedNewsFlags(
                        listOfPinnedNews = pinnedNewsFromServer,
                        regionId = adresId,
                        offset = count,
                        cardNumber = cardNumber
                    )

                    // Only pinned ids not yet stored in this scope are loaded from the network.
                    val existingIDs = newsDao.getPinnedNewsIds(cardNumber, adresId, count)

                    // Each missing item is fetched in its own async inside the withContext scope,
                    // so the loads run concurrently; failed loads come back null and mapNotNull
                    // drops them.
                    val loadedList = pinnedNewsFromServer
                        .filterNot {
                            it.id in existingIDs
                        }.map { newsInfo ->
                            async { fetchNews(newsInfo.id, true) }
                        }.awaitAll()
                        .mapNotNull { it }

                    fun parseDate(rawDate: String): Long {
                        val pattern = DateUtils.datePattern()
                        val dateFormat = SimpleDateFormat(pattern)
                        return try {
                            dateFormat.parse(rawDate).time
                        } catch (_: ParseException) {
                            -1L
                        }
                    }

                    // getString is given a non-null default, so the !! cannot fail. A stored value
                    // that does not parse gives -1, which the check below treats as no threshold.
                    val transportHiddenDate = parseDate(
                        App.getContext()
                            .getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("new_news_threshold", "")!!
                    )

                    // Keeps only news with no stored row in this scope, where the DAO returns null
                    // or an empty result. If the DAO lookup throws, the item is skipped instead of
                    // being inserted.
                    val listOfNews = loadedList
                        .filter { news ->
                            try {
                                newsDao.getNews(
                                    newsId = news.id,
                                    cardNumber = cardNumber,
                                    newsOffset = count,
                                    regionId = adresId
                                )
                            } catch (e: Exception) {
                                return@filter false
                            }.isNullOrEmpty()
                        }.map { news ->
                            if (!isSizeAllowed(news)) {
                                // Oversized news are stored with empty text fields and marked
                                // read. Their dates go through parseDate, so a date that does not
                                // parse is stored as -1.
                                NewsItemDB(
                                    id = news.id,
                                    title = "",
                                    description = "",
                                    created = parseDate(news.created),
                                    updated = parseDate(news.updated),
                                    cardNumber = cardNumber,
                                    pinned = news.pinned,
                                    read = true,
                                    map = news.map,
                                    newsOffset = count,
                                    category = "",
                                    regionId = adresId
                                )
                            } else {
                                val created = DateUtils.toMillis(news.created)
                                val updated = DateUtils.toMillis(news.updated)

                                // News created before the stored threshold count as already read
                                val isRead = if (transportHiddenDate > 0 && created < transportHiddenDate) {
                                    true
                                } else {
                                    val readArray = newsDao.getNewsReadStatus(news.id)
                                    readArray.contains(true)
                                }

                                NewsItemDB(
                                    id = news.id,
                                    title = news.title,
                                    description = news.description,
                                    created = created,
                                    updated = updated,
                                    cardNumber = cardNumber,
                                    pinned = news.pinned,
                                    read = isRead,
                                    map = news.map,
                                    newsOffset = count,
                                    category = news.category,
                                    regionId = adresId
                                )
                            }
                        }
                    // Inserts the whole batch at once; if every item was filtered out, the list is
                    // empty.
                    newsDao.insertNews(listOfNews)
                }
            } else {
                throw ApiException(responce.status)
            }
        }
    }

    /**
     * Keeps the first row for each id and drops rows with empty titles, which also hides oversized
     * news stored with blank text.
     */
    override suspend fun getPinnedNewsTitles(count: Int, adresId: Int, cardNumber: String): List<NewsInfo> {
        return withContext(Dispatchers.IO) {
            try {
                newsDao.getPinnedNewsTitles(
                    cardNumber = cardNumber,
                    offset = count,
                    regionId = adresId
                )
                    .distinctBy { it.id }
                    .filter { it.title.isNotEmpty() }
                    .map {
                        // Turns the stored millisecond timestamp back into text using the same
                        // pattern that parseDate reads.
                        val format = SimpleDateFormat(DateUtils.datePattern())
                        val createdDate = try {
                            format.format(Date(it.created))
                        } catch (e: ParseException) {
                            ""
                        }
                        NewsInfo(
                            id = it.id,
                            title = it.title,
                            created = createdDate,
                            pinned = it.pinned,
                            read = it.read,
                            category = it.category
                        )
                    }
            } catch (e: Exception) {
                // Any DAO or mapping failure returns an empty list rather than throwing.
                emptyList()
            }
        }
    }

    override suspend fun saveNews(adresId: Int, count: Int, cardNumber: String, offset: Int, maxCount: Int) {
        withContext(Dispatchers.IO) {
            UpdateNewsWork(
                regionId = adresId,
                pageSize = count,
                limit = maxCount,
                offset = offset,
                token = cardNumber,
                worker = this@NewsWorkerImpl
            ).update(this)
        }
    }

    override suspend fun unreadNewsAvailable(count: Int, adresId: Int, cardNumber: String): Boolean {
        return withContext(Dispatchers.IO) {
            // True when the DAO returns at least one unread id for this card, region and count.
            newsDao.getUnreadNewsIds(cardNumber, adresId, count).isNotEmpty()
        }
    }

    /**
     * Returns null on a rejected status, on missing data, or on any exception. A loaded item is
     * marked unread, takes its pinned flag from the argument, and gets 0 or an empty string when
     * map or category is null.
     */
    internal suspend fun fetchNews(newsId: Int, isPinned: Boolean): News? {
        try {
            val response = newsHelper.loadNews(newsId)
            if (response.status == 0 || response.status == 7) {
                response.data?.news?.let { news ->
                    return News(
                        id = newsId,
                        title = news.title,
                        description = news.description,
                        created = news.created,
                        updated = news.updated,
                        pinned = isPinned,
                        read = false,
                        map = news.map ?: 0,
                        category = news.category ?: ""
                    )
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Measures UTF-8 bytes, not characters, so non-ASCII text counts for more. The limit is
     * strict: a combined size of exactly 2,000,000 bytes is rejected.
     */
    internal fun isSizeAllowed(news: News): Boolean = (news.title + news.description + news.category).toByteArray(
        Charsets.UTF_8
    ).size < 2_000_000
}
