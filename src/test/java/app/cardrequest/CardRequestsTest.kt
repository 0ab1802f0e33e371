/*
 * Runs the card data and card field requests against a local stub backend, after logging in
 * through SessionHelper before each test. The tests check three things: a record is returned when
 * the held copy is missing or empty, it is withheld when the copy is current, and HTTP errors and
 * server statuses end up in the result's status.
 */
package app.cardrequest

import card.mifare.AppConfig
import card.helpers.SessionHelper
import card.mifare.CardCipher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.helpers.ApiClient
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class CardRequestsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own stub server, which
     * tearDown closes.
     */
    private val server = BackendServer().start()

    @Before
    fun logIn() = runBlocking {
        // The property is set before apiService is first called in the test, so the login reaches
        // the stub.
        System.setProperty("transport.api.url", server.url)
        assertEquals(0, SessionHelper(ApiClient.apiService()).ensureSession(true).status)
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun aCardsDataRecordIsFetchedUnlessTheHeldCopyIsCurrent() = runBlocking {
        val request = CardDataRequestImpl(ApiClient.apiService())

        val result = request.fetchCardData("9643400000000017", null)
        assertEquals(0, result.status)
        assertEquals("AAECAwQFBgcICQ==", result.data!!.data)
        assertEquals("2026-12-01 10:00:00", result.data!!.updated)
        // An empty held timestamp behaves like none, and the record is still fetched.
        assertEquals(0, request.fetchCardData("9643400000000017", "").status)

        val current = request.fetchCardData("9643400000000017", "2026-12-01 10:00:00")
        // Passing the stub's current timestamp returns status 7 and no data.
        assertEquals(7, current.status)
        assertNull(current.data)
    }

    @Test
    fun anHttpErrorOrAServerStatusBecomesTheResultStatus() = runBlocking {
        val request = CardDataRequestImpl(ApiClient.apiService())
        // An unknown card number gives status 3.
        assertEquals(3, request.fetchCardData("0000", null).status)

        // A reversed session key changes the HMAC signature, and the request gets status 2.
        CardCipher.key = CardCipher.key!!.reversedArray()
        assertEquals(2, request.fetchCardData("9643400000000017", null).status)

        // Each change stays in place for the calls after it, so this call also runs with the
        // reversed key.
        CardCipher.keyAlias = "expired"
        assertEquals(6, request.fetchCardData("9643400000000017", null).status)

        // A different region id gives 404, the HTTP error code passed through as the status.
        AppConfig.regionId = 41
        assertEquals(404, request.fetchCardData("9643400000000017", null).status)
    }

    @Test
    fun aCardFieldIsAskedForEncryptedAndItsValueDecrypted() = runBlocking {
        // The field is requested encrypted, and the result carries its plain text and field name.
        val result = CardFieldRequestImpl(ApiClient.apiService()).fetchCardField("surname")

        assertEquals(0, result.status)
        assertEquals("surname", result.data!!.field)
        assertEquals("Ivanov", result.data!!.data)
    }
}
