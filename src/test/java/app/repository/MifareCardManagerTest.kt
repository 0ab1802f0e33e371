/*
 * Drives MifareCardManager end to end against a BackendServer and a FakeMifareCard, read through
 * Robolectric shadows of the NFC tag classes. Each tap builds a fresh tag, a tech-discovered
 * Intent and a new manager, as a real tap would. checkCard reads the sectors and returns one
 * result per sector number, and createOperation starts a purchase that the test pays by fetching
 * finish.html under the operation's URL. A paid operation is written to the card only at the next
 * tap's checkCard, so these tests tap twice.
 */
package app.repository

import android.content.Intent
import android.nfc.NfcAdapter
import card.helpers.CardApiImpl
import card.helpers.SessionHelper
import card.mifare.fromHex
import errors.ApiException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cyvezo.transport.api.helpers.ApiClient
import stubs.backend.BackendServer
import stubs.nfc.FakeMifareCard
import stubs.nfc.ShadowBasicTagTechnology
import stubs.nfc.ShadowMifareClassic

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBasicTagTechnology::class, ShadowMifareClassic::class])
class MifareCardManagerTest {
    private val server = BackendServer().start()
    private val uid = "04A1B2C3".fromHex()
    private val card = FakeMifareCard(uid)
        .sector(1, "A0A1A2A3A4A5".fromHex(), balance(15000))
        .sector(2, "B0B1B2B3B4B5".fromHex(), balance(0))

    /**
     * Builds a 48-byte sector image with the amount in kopecks as a big-endian int in its first
     * four bytes: 15000 gives 00 00 3A 98, shown as 150.00 ₽.
     */
    private fun balance(kopecks: Int) = ByteArray(48).also { for (i in 0..3) it[i] = (kopecks shr (24 - 8 * i)).toByte() }

    /** A tap of the card, joined as the card screen joins it. */
    private fun tap(): MifareCardManager {
        val tag = card.tag()
        val intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
        val api = ApiClient.apiService()
        return MifareCardManager(CardApiImpl(api, SessionHelper(api)), MifareWorkerImpl(tag), intent, 1, uid)
    }

    @Before
    fun setUp() = runBlocking {
        System.setProperty("transport.api.url", server.url)
        SessionHelper(ApiClient.apiService()).ensureSession(true)
        Unit
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun aTappedCardShowsTheStateAndOptionsOfEachSector() = runBlocking {
        val result = tap().checkCard()

        assertEquals(setOf(1, 2), result.keys)
        assertEquals("9643100000000011", result[1]!!.state.number)
        // Both sides swap commas for dots, so the check holds whichever decimal separator the
        // locale gives.
        assertEquals("Баланс: 150,00 ₽".replace(',', '.'), result[1]!!.state.description.replace(',', '.'))
        assertEquals(0, result[1]!!.options!!.availableOperations!!.single().type)
        assertEquals(0, result[1]!!.options!!.sync)
    }

    @Test
    fun aPaidTopUpIsWrittenAtTheNextTap() = runBlocking {
        val manager = tap()
        manager.checkCard()
        // A 5000-kopeck top-up of sector 1: once written, the balance is 15000 + 5000 = 20000
        // kopecks, the 200.00 checked below.
        val operation = manager.createOperation(1, 0, 1, 0, 0, 5000, null)
        URL(operation.url + "/finish.html").readText()

        val result = tap().checkCard()

        assertTrue(result[1]!!.syncResult!!.imagePresence)
        assertEquals("200.00", Regex("[0-9]+[.,][0-9]+").find(result[1]!!.state.description)!!.value.replace(',', '.'))
        assertEquals(0, result[1]!!.options!!.sync)
        assertEquals(BackendServer.WRITTEN, server.operations.values.single().status)
    }

    @Test
    fun aFailedWriteIsKeptForTheNextTap() = runBlocking {
        val manager = tap()
        manager.checkCard()
        URL(manager.createOperation(1, 0, 1, 0, 0, 5000, null).url + "/finish.html").readText()
        // With writes refused, the next checkCard must fail with -22 and leave the operation for
        // the tap after it to write.
        card.writable = false

        assertEquals(-22, runCatching { tap().checkCard() }.exceptionOrNull().let { (it as ApiException).code })

        card.writable = true
        val result = tap().checkCard()
        assertTrue(result[1]!!.syncResult!!.imagePresence)
        assertEquals(BackendServer.WRITTEN, server.operations.values.single().status)
    }

    @Test
    fun purchasesAreRefusedForAnUnreadSectorOrWhileOneWaits() = runBlocking {
        val manager = tap()
        // Before checkCard no sector has been read, so the purchase is refused with -1. Once one
        // purchase waits on sector 1, another is refused with 1.
        assertEquals(-1, runCatching { manager.createOperation(1, 0, 1, 0, 0, 5000, null) }.exceptionOrNull().let { (it as ApiException).code })

        manager.checkCard()
        URL(manager.createOperation(1, 0, 1, 0, 0, 5000, null).url + "/finish.html").readText()
        assertEquals(1, runCatching { manager.createOperation(1, 0, 1, 0, 0, 5000, null) }.exceptionOrNull().let { (it as ApiException).code })
    }

    @Test
    fun aCardWithNoSectorTheServerKnowsFailsTheCheck() = runBlocking {
        val foreign = FakeMifareCard("01020304".fromHex())
        val tag = foreign.tag()
        val api = ApiClient.apiService()
        // A card with no sectors and a uid the server does not know, so checkCard fails with -21.
        val manager = MifareCardManager(CardApiImpl(api, SessionHelper(api)), MifareWorkerImpl(tag), Intent(), 1, "01020304".fromHex())
        assertEquals(-21, runCatching { manager.checkCard() }.exceptionOrNull().let { (it as ApiException).code })
    }
}
