/*
 * Tests NewsWorkerImpl, which pages news from a BackendServer through NewsHelper and keeps them in
 * a NewsDao cache. The tests cover offline reads, pinned titles and read marks, the cache
 * following the server's list, error statuses, oversized items and the new-news threshold. @Before
 * opens a session on the server before it builds the worker, so every call is made signed in.
 * Tests change server.data in place to alter what the server answers between calls.
 */
package app.repository

import card.helpers.NewsHelper
import card.helpers.SessionHelper
import card.mifare.CardCipher
import card.mifare.FeatureFlags
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import errors.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.cache.news.NewsDao
import ru.cyvezo.transport.utils.Settings
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class NewsRepositoryTest {
    private val server = BackendServer().start()
    private val card = "9643100000000011"
    private lateinit var worker: NewsWorker

    @Before
    fun logIn() = runBlocking {
        System.setProperty("transport.api.url", server.url)
        val sessionHelper = SessionHelper(ApiClient.apiService())
        assertEquals(0, sessionHelper.ensureSession(true).status)
        worker = NewsWorkerImpl(NewsHelper(sessionHelper, ApiClient.apiService()), NewsDao(App.getContext()))
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    /**
     * Returns the live JsonObject inside server.data, so adding a property to it changes what the
     * server serves next.
     */
    private fun serverNews(id: Int) =
        server.data["news"].asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == id }

    /**
     * Looks one item up by id, cast to News? so that a missing item reads as null.
     */
    private suspend fun cached(id: Int) = worker.fetchNewsById(id, card, 10, 0) as News?

    @Test
    fun aPageOfNewsIsSavedAndReadBackFromTheCacheOffline() = runBlocking {
        // Cleared first, so the assertion at the end shows that saving turned the flag on.
        FeatureFlags.newsCacheAvailable = false
        worker.saveNews(0, 10, card, 0, 2)
        assertEquals("Fares from January", (worker.fetchNewsList(1, card, 10, 0) as News).title)
        assertNull(worker.fetchNewsList(9, card, 10, 0))
        // With the server closed, every read below must come from the cache.
        server.close()

        assertEquals(
            News(2, "Route 12 detour", "Route 12 runs via Lenina Street.", "2026-12-01 08:30:00",
                "2026-12-02 10:00:00", false, false, 1, "routes"),
            cached(2)
        )
        assertEquals(listOf("Holiday timetable", "Fares from January"), listOf(cached(3)!!.title, cached(1)!!.title))
        assertTrue(FeatureFlags.newsCacheAvailable)
    }

    @Test
    fun pinnedNewsTitlesShowOnHomeUntilRead() = runBlocking {
        worker.updatePinnedNews(3, 40, card)
        val titles = worker.getPinnedNewsTitles(3, 40, card).map { it.title }
        assertEquals(listOf("Holiday timetable", "Fares from January"), titles)
        assertTrue(worker.unreadNewsAvailable(3, 40, card))

        worker.readNews(3)
        worker.readNews(1)
        assertTrue(worker.getPinnedNewsTitles(3, 40, card).all { it.read })
        assertFalse(worker.unreadNewsAvailable(3, 40, card))
    }

    @Test
    fun aPinnedRefreshDropsUnpinnedRowsAndFetchesNewOnesKeepingTheirReadMarks() = runBlocking {
        worker.updatePinnedNews(3, 40, card)
        // Id 2 is marked read while it is cached but not pinned. After the pins flip, the refresh
        // fetches it as pinned and keeps that mark, while id 1, no longer pinned, is dropped.
        worker.saveNews(0, 10, card, 0, 5)
        worker.readNews(2)
        serverNews(1).addProperty("pinned", false)
        serverNews(2).addProperty("pinned", true)

        worker.updatePinnedNews(3, 40, card)
        assertEquals(listOf(3 to false, 2 to true), worker.getPinnedNewsTitles(3, 40, card).map { it.id to it.read })

        // With no item pinned, a refresh leaves no pinned titles at all.
        server.data["news"].asJsonArray.forEach { it.asJsonObject.addProperty("pinned", false) }
        worker.updatePinnedNews(3, 40, card)
        assertEquals(emptyList<Any>(), worker.getPinnedNewsTitles(3, 40, card))
    }

    @Test
    fun theCachedPageFollowsTheServersList() = runBlocking {
        worker.saveNews(0, 10, card, 0, 5)
        // Removes the array's second element, the item with id 2, so the next save must drop it
        // from the cache. An empty array then clears the page.
        server.data["news"].asJsonArray.remove(1)
        worker.saveNews(0, 10, card, 0, 5)
        assertNull(cached(2))
        assertEquals(3, cached(3)!!.id)

        server.data.add("news", JsonArray())
        worker.saveNews(0, 10, card, 0, 5)
        assertNull(cached(3))
    }

    @Test
    fun aStatusOtherThan0Or7Throws() {
        // With this key alias, the server answers both calls with a status the worker rejects, and
        // the test expects code 6 from each.
        CardCipher.keyAlias = "expired"
        val list = assertThrows(ApiException::class.java) { runBlocking { worker.saveNews(0, 10, card, 0, 5) } }
        val pinned = assertThrows(ApiException::class.java) { runBlocking { worker.updatePinnedNews(3, 40, card) } }
        assertEquals(6 to 6, list.code to pinned.code)
    }

    @Test
    fun anOversizeItemIsStoredBlankAndReadAndLeftOutOfThePinnedTitles() = runBlocking {
        server.data["news"].asJsonArray.add(JsonObject().apply {
            addProperty("id", 4)
            addProperty("title", "Long read")
            // A description of 2,000,000 characters. The worker stores the item with a blank
            // title, marked read, and leaves it out of the pinned titles, so only 3 and 1 remain.
            addProperty("description", "x".repeat(2_000_000))
            addProperty("created", "2026-12-11 10:00:00")
            addProperty("updated", "2026-12-11 10:00:00")
            addProperty("pinned", true)
        })
        worker.saveNews(0, 10, card, 0, 5)
        assertEquals("" to true, cached(4)!!.let { it.title to it.read })

        worker.updatePinnedNews(3, 40, card)
        assertEquals(listOf(3, 1), worker.getPinnedNewsTitles(3, 40, card).map { it.id })
    }

    @Test
    fun newsCreatedBeforeTheNewNewsThresholdCountAsReadUnlessItDoesNotParse() = runBlocking {
        // An unparsable threshold marks nothing read. Once it is 2026-12-05 00:00:00, item 2,
        // created 2026-12-01 08:30:00, falls before it and counts as read, while item 3 stays
        // unread.
        Settings.putString("settings", "new_news_threshold", "soon")
        worker.saveNews(0, 10, "en", 0, 5)
        assertFalse((worker.fetchNewsById(2, "en", 10, 0) as News).read)

        Settings.putString("settings", "new_news_threshold", "2026-12-05 00:00:00")
        worker.saveNews(0, 10, card, 0, 5)
        assertEquals(listOf(true, false), listOf(cached(2)!!.read, cached(3)!!.read))
    }
}
