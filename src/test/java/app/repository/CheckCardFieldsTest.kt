/*
 * Exercises checkCardFields with a VirtualCipurseCardManager over the stub backend. Fields already
 * stored under card-fields-40 are kept, missing ones are fetched and stored, and a failed fetch
 * stores nothing.
 */
package app.repository

import app.cardrequest.CardFieldRequestImpl
import card.helpers.SessionHelper
import card.mifare.CardCipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.utils.Settings
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class CheckCardFieldsTest {
    private val server = BackendServer().start().also { System.setProperty("transport.api.url", it.url) }
    /**
     * The manager and the request share the API client made after the URL property is set.
     */
    private val manager = VirtualCipurseCardManager(CardFieldRequestImpl(ApiClient.apiService()))
    private val fields = listOf("surname", "name", "photo")

    @Before
    fun logIn() = runBlocking {
        assertEquals(0, SessionHelper(ApiClient.apiService()).ensureSession(true).status)
        // The name is stored before the test, so the test can see it is kept and not fetched
        // again.
        Settings.putString("card-fields-40", "name", "Имя")
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun onlyTheMissingFieldsAreFetchedAndKept() = runBlocking {
        checkCardFields(manager, fields, CoroutineScope(Dispatchers.IO))

        assertEquals("Ivanov", Settings.getString("card-fields-40", "surname"))
        assertEquals("Имя", Settings.getString("card-fields-40", "name"))
        // After the update, photo is the only field still reported missing.
        assertEquals(listOf("photo"), manager.cardService.checkMissingFields(fields))
    }

    @Test
    fun aFailedFetchQuietlyAbandonsTheWholeUpdate() = runBlocking {
        // With no session key, the field request fails. The update then stores no field at all,
        // surname included.
        CardCipher.key = null
        checkCardFields(manager, fields, CoroutineScope(Dispatchers.IO))

        assertNull(Settings.getString("card-fields-40", "surname"))
    }
}
