package app.cardrequest

import card.mifare.Base64Codec
import card.mifare.Base64Helper
import card.mifare.CardCipher
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.helpers.ApiClient
import util.CardUtils

@RunWith(RobolectricTestRunner::class)
class CardRequestsTest {
    private val server = MockWebServer()
    private val key = ByteArray(32) { it.toByte() }

    @Before
    fun setUp() {
        server.start()
        System.setProperty("transport.api.url", server.url("/").toString())
        CardCipher.keyAlias = "token-1"
        CardCipher.key = key
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("transport.api.url")
    }

    /** The server's side of the session cipher. */
    private fun aes(mode: Int, data: ByteArray): ByteArray {
        val iv = MessageDigest.getInstance("SHA-256").digest(key).copyOf(16)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }
    }

    @Test
    fun cardDataIsFetchedWithTheSessionTokenAndSignature() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"status":0,"data":"AAEC","updated":"2026-12-01 10:00:00"}"""))

        val result = CardDataRequestImpl(ApiClient.apiService()).fetchCardData("1234", null)

        assertEquals(0, result.status)
        assertEquals("AAEC", result.data!!.data)
        assertEquals("2026-12-01 10:00:00", result.data!!.updated)
        assertEquals("/40/card/data/1234/token-1/${CardUtils.hash("401234")}", server.takeRequest().path)
    }

    @Test
    fun anHttpErrorOrAServerStatusBecomesTheResultStatus() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"status":6}"""))
        val request = CardDataRequestImpl(ApiClient.apiService())

        assertEquals(503, request.fetchCardData("1234", null).status)
        val expired = request.fetchCardData("1234", "20261201")
        assertEquals(6, expired.status)
        assertEquals(null, expired.data)
        server.takeRequest()
        assertEquals("/40/card/data/1234/20261201/token-1/${CardUtils.hash("40123420261201")}", server.takeRequest().path)
    }

    @Test
    fun aCardFieldIsAskedForEncryptedAndItsValueDecrypted() = runBlocking {
        val value = Base64Helper.encode(aes(Cipher.ENCRYPT_MODE, """{"data":"Ivanov"}""".toByteArray()))
        server.enqueue(MockResponse().setBody("""{"status":0,"value":"$value"}"""))
        server.enqueue(MockResponse().setBody("""{"status":0,"value":"${Base64Helper.encode("plain".toByteArray())}"}"""))
        val request = CardFieldRequestImpl(ApiClient.apiService())

        val result = request.fetchCardField("surname")

        assertEquals(0, result.status)
        assertEquals("surname", result.data!!.field)
        assertEquals("Ivanov", result.data!!.data)
        val asked = server.takeRequest().requestUrl!!.pathSegments
        assertEquals("surname", String(aes(Cipher.DECRYPT_MODE, Base64Codec.decode(asked[3]))))
        assertEquals(CardUtils.hash("40surname"), asked[5])
        assertEquals(-1, request.fetchCardField("surname").status)
    }
}
