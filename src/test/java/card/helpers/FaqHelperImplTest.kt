/*
 * Calls FaqHelperImpl against a stub backend and checks the status and data of its FAQ list and
 * single-answer calls. The helper gets a SessionHelper and two request objects that share one
 * ApiService. The server field sets the API URL property before ApiClient.apiService() runs in the
 * next initializer, so the order of the fields matters. Each test starts without a session key, so
 * the first call has to open a session.
 */
package card.helpers

import card.mifare.AppConfig
import card.mifare.CardCipher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import requests.FaqListRequest
import requests.FaqRequest
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.utils.Settings
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class FaqHelperImplTest {
    /**
     * Must stay above api: the property has to hold this server's URL when the API service is
     * built.
     */
    private val server = BackendServer().start().also { System.setProperty("transport.api.url", it.url) }
    private val api = ApiClient.apiService()
    private val faq = FaqHelperImpl(SessionHelper(api), FaqListRequest(api), FaqRequest(api))

    @Before
    fun noSession() {
        // Clearing both alias and key forces a new session on the first call.
        CardCipher.keyAlias = null
        CardCipher.key = null
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun theFaqAndOneOfItsAnswersAreFetchedInASession() = runBlocking {
        val list = faq.getFaqList()
        assertEquals(0, list.status)
        assertEquals(listOf("How do I top up a card?", "What is a virtual card?"), list.data!!.faqs.map { it.title })

        assertEquals("<p>A card kept in the phone.</p>", faq.getFaq(2).data!!.faq!!.answer)
    }

    @Test
    fun anExpiredSessionIsRefreshedOnlyWhereAccountsAreOn() = runBlocking {
        assertEquals(0, faq.getFaqList().status)
        // An expired alias with accounts on is refreshed, and the call still ends with status 0.
        CardCipher.keyAlias = "expired"
        assertEquals(0, faq.getFaq(1).status)

        CardCipher.keyAlias = "expired"
        // With the auth feature off, the same expired alias is not refreshed, and the call ends
        // with status 6.
        Settings.putBoolean("features", "auth", false)
        assertEquals(6, faq.getFaqList().status)
    }

    @Test
    fun aFailedLoginEndsTheCallWithItsStatus() = runBlocking {
        // User 99 fails to log in. Both calls return that failure's status, 3, instead of going on
        // to the FAQ request.
        AppConfig.userId = 99
        assertEquals(3, faq.getFaqList().status)

        CardCipher.keyAlias = "expired"
        CardCipher.key = ByteArray(32)
        assertEquals(3, faq.getFaq(1).status)
    }
}
