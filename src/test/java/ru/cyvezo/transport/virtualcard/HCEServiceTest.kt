/*
 * Drives HCEService as a reader would, feeding hex commands to processCommandApdu and comparing
 * the hex answers. The top-level helpers are shared with the other test classes. signIn points the
 * API at a BackendServer and opens a session as user 7. putCardOnPhone restores card NUMBER
 * through the operation flow and stores the HMAC key the service authenticates with. setUp runs
 * them in that order before creating the service, so the service starts with a card on the phone.
 * mac computes the HMAC-SHA256 the exchange expects, so tests can answer the service's challenge.
 */
package ru.cyvezo.transport.virtualcard

import card.helpers.SessionHelper
import card.mifare.AppConfig
import card.mifare.fromHex
import card.mifare.toHex
import com.google.gson.JsonPrimitive
import java.net.URL
import java.security.KeyStore
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.helpers.ApiClient
import stubs.backend.BackendServer
import stubs.keystore.AndroidKeyStoreProvider

const val VID = "0102030405060708"
const val NUMBER = "9643400000000017"
/**
 * 32-byte HmacSHA256 key; putCardOnPhone stores it under the card's "-AUTH" alias and mac signs
 * with it.
 */
val AUTH_KEY = SecretKeySpec(ByteArray(32) { 0x42 }, "HmacSHA256")

/** Signs in as the stand-in's user 7, who owns the virtual card NUMBER. */
fun signIn(server: BackendServer) = runBlocking {
    System.setProperty("transport.api.url", server.url)
    // Registered before any keystore access, since the helpers open "AndroidKeyStore".
    AndroidKeyStoreProvider.register()
    AppConfig.userId = 7
    // userId is set first, so the session is opened for user 7.
    SessionHelper(ApiClient.apiService()).ensureSession(true)
}

/** Puts the server's card on this phone as a restore does, with its reader key. */
fun putCardOnPhone() = runBlocking {
    val op = VirtualCardApi.restoreCard(NUMBER, 1)
    // finishOperation completes the restore, and updateCardNumber then ties NUMBER to the
    // operation's card on this phone.
    VirtualCardApi.finishOperation(op.id)
    CityExport.instance.cardWorker().updateCardNumber(op.id, NUMBER)
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.setKeyEntry(PCardInfoHelper.pcardId(VID) + "-AUTH", AUTH_KEY, null, null)
}

/** A transit or access-control reader driving the phone card through the HCE service. */
@RunWith(RobolectricTestRunner::class)
class HCEServiceTest {
    private val server = BackendServer().start()
    private val vuid = "04112233445566".fromHex()
    private lateinit var hce: HCEService

    /**
     * Hex in and hex out; the null argument is the extras Bundle.
     */
    private fun send(apdu: String) = hce.processCommandApdu(apdu.fromHex(), null).toHex()

    /**
     * HMAC over first followed by second, as one message.
     */
    private fun mac(first: ByteArray, second: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(AUTH_KEY)
        update(first)
        doFinal(second).toHex()
    }

    @Before
    fun setUp() {
        signIn(server)
        // 0 lets the service answer; the last test shows that -1 makes it refuse selection.
        App.setCardStatus(0)
        putCardOnPhone()
        hce = Robolectric.buildService(HCEService::class.java).create().get()
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun aTransitReaderReadsAuthenticatesWritesAndTheCardIsStored() {
        assertEquals("9000", send("00A4040007F0000000010001"))
        assertEquals("88094A07041122334455669000", send("00A40000023F00"))
        assertEquals("0000000000000000000000000000000A9000", send("04B0820000"))
        assertEquals("11".repeat(16) + "9000", send("00B2020C00"))
        assertEquals("6A83", send("00B2030C00"))
        // The same write is refused before authentication and accepted once the exchange below
        // succeeds.
        assertEquals("6F00", send("04DC010C1100" + "AB".repeat(16)))
        val tr = ByteArray(22) { 7 }
        val answer = send("0084000016" + tr.toHex())
        // The first 64 hex characters are the HMAC of vuid followed by the reader's 22 bytes.
        assertEquals(mac(vuid, tr), answer.substring(0, 64))
        // Characters 64 to 108 are the service's own 22-byte challenge, which the reader signs
        // with vuid appended.
        assertEquals("9000", send("0082000120" + mac(answer.substring(64, 108).fromHex(), vuid)))
        assertEquals("9000", send("04DC010C1100" + "AB".repeat(16)))
        assertEquals("9000", send("80E8000000"))
        // After the final command the card state is 3 and the written record is kept by the
        // worker.
        assertEquals(3, App.cardState)
        val worker = CityExport.instance.cardWorker()
        assertEquals("AB".repeat(16), worker.getSelectedCard()!!.file5F01!!.records[0].toHex())
        assertEquals(listOf(VID), worker.getUpdatedCardList())
    }

    @Test
    fun aChallengeAnswersOneAuthOnly() {
        send("00A4040007F0000000010001")
        send("00A40000023F00")
        val answer = send("0084000016" + "07".repeat(22))
        val auth = "0082000120" + mac(answer.substring(64, 108).fromHex(), vuid)
        assertEquals("9000", send(auth))
        send("80E8000000")
        send("00A4040007F0000000010001")
        send("00A40000023F00")
        // Replaying the same auth after reselecting fails, and writes stay refused: each challenge
        // serves one auth only.
        assertEquals("6F00", send(auth))
        assertEquals("6F00", send("04DC010C1100" + "AB".repeat(16)))
    }

    @Test
    fun anAccessReaderGetsIdInfoMadeFromTheVuid() {
        // This file is refused until the second application has been selected.
        assertEquals("6F00", send("00A40000022F02"))
        send("00A40000023F00")
        assertEquals("9000", send("00A4040007F0000000020001"))
        assertEquals("6F00", send("00B0000010"))
        assertEquals("9000", send("00A40000022F02"))
        // The answer carries the vuid's bytes.
        assertEquals("FFFFFFFFFFFFFFFF04FF1122334455669000", send("00B0000010"))
        assertEquals("6F00", send("0084000016" + "07".repeat(22)))
    }

    @Test
    fun shortOrUnknownCommandsAnswerAnErrorAndASwitchedOffPhoneCardNothing() {
        // Empty, truncated and unknown commands all answer 6F00.
        for (apdu in listOf("", "00", "04DC", "80E800", "FFFFFFFFFF")) assertEquals("6F00", send(apdu))
        val kzhno = Robolectric.buildService(KZHNOHCEService::class.java).create().get()
        assertEquals("9000", kzhno.processCommandApdu("00A4040007F0000000010001".fromHex(), null).toHex())
        App.setCardStatus(-1)
        assertEquals("6A82", send("00A4040007F0000000010001"))
    }

    @Test
    fun aNewlySelectedCardReachesTheReaderAfterTheScreenReadTheStore() = runBlocking {
        // Replaces the first record of file 5F01 on the server's card before a second card is
        // issued.
        server.list("virtualCards")[0]["card"].asJsonObject["files"].asJsonObject["5F01"].asJsonArray.set(0, JsonPrimitive("CC".repeat(16)))
        val op = VirtualCardApi.issueCard(1, 1, "1234")
        URL("${server.url}pay/${op.id}/finish.html").readText()
        VirtualCardApi.finishOperation(op.id)
        val issued = VirtualCardApi.getOperationCard(op.id)
        val worker = CityExport.instance.cardWorker()
        worker.updateCardNumber(op.id, issued.number!!)
        send("00A4040007F0000000010001")
        send("00A40000023F00")
        // Until selectCard, the reader still sees the previously selected card's record of zero
        // bytes.
        assertEquals("00".repeat(16) + "9000", send("00B2010C00"))
        worker.selectCard(issued.vid)
        // Reading the selected card from the store is what lets the reader see the new card after
        // reselecting.
        worker.getSelectedCard()
        send("00A4040007F0000000010001")
        send("00A40000023F00")
        assertEquals("CC".repeat(16) + "9000", send("00B2010C00"))
    }

    @Test
    fun aCardTheServerFroze() = runBlocking {
        // Status -2, once synced, makes the service refuse the file selection that follows.
        server.list("virtualCards")[0].addProperty("status", -2)
        CityExport.instance.cardWorker().syncCards(listOf(VID))
        send("00A4040007F0000000010001")
        assertEquals("6F00", send("00A40000023F00"))
    }
}
