/*
 * Tests FavoriteWorkerImpl over the stub backend, after a login as user 7. One test checks a
 * sequence of add, edit, reorder and remove calls through the listed card numbers. The other
 * checks that failing server statuses arrive as ApiException codes.
 */
package app.repository

import card.helpers.FavoriteCardsHelper
import card.helpers.SessionHelper
import card.mifare.AppConfig
import card.mifare.CardCipher
import errors.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.helpers.ApiClient
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class FavoriteWorkerImplTest {
    private val server = BackendServer().start().also { System.setProperty("transport.api.url", it.url) }
    private val worker = FavoriteWorkerImpl(FavoriteCardsHelper(ApiClient.apiService()))
    private val card = "9643100000000011"
    private val other = "9643400000000017"

    @Before
    fun logIn() = runBlocking {
        // The user id is set before the session opens. The stub already lists card as a favourite
        // for this user.
        AppConfig.userId = 7
        assertEquals(0, SessionHelper(ApiClient.apiService()).ensureSession(true).status)
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    /**
     * Only the numbers, in the order the server lists them.
     */
    private suspend fun numbers() = worker.getFavoriteCardsList().map { it.number }

    /**
     * Gives 0 when the call returns normally, or else the ApiException's code.
     */
    private suspend fun statusOf(call: suspend () -> Unit) = try { call(); 0 } catch (e: ApiException) { e.code }

    @Test
    fun favouriteCardsAreAddedMovedReorderedAndRemoved() = runBlocking {
        // Adding other at position 0 puts it before card.
        worker.addFavoriteCard(other, 0, "2026-12-01 10:00:00")
        assertEquals(listOf(other, card), numbers())

        // Editing other's position to 1 moves it behind card.
        worker.editFavoriteCard(other, 1, "2026-12-02 10:00:00")
        assertEquals(listOf(card, other), numbers())

        worker.setFavoriteCardsOrder(listOf(other, card))
        assertEquals(listOf(other, card), numbers())

        // Removing card leaves only other.
        worker.removeFavoriteCard(card)
        assertEquals(listOf(other), numbers())
    }

    @Test
    fun aNonZeroStatusThrowsAnApiExceptionWithIt() = runBlocking {
        // Adding card, which the stub list already holds, gives status 1.
        assertEquals(1, statusOf { worker.addFavoriteCard(card, null, "") })
        // other is not in the list in this test, so editing or removing it gives 3. An order
        // naming only one of the two cards gives 4.
        assertEquals(3, statusOf { worker.editFavoriteCard(other, 0, "") })
        assertEquals(3, statusOf { worker.removeFavoriteCard(other) })
        assertEquals(4, statusOf { worker.setFavoriteCardsOrder(listOf(other)) })

        // An expired key alias makes even the list read fail, with status 6.
        CardCipher.keyAlias = "expired"
        assertEquals(6, statusOf { worker.getFavoriteCardsList() })
    }
}
