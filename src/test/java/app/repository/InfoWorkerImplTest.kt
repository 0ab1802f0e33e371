/*
 * Checks that InfoWorkerImpl's offer and regulations updates fetch their links from a
 * BackendServer and keep them in the current region's settings group. It also checks that a failed
 * update removes the kept link and throws ApiException with the HTTP code. Each test instance
 * starts its own server and points the "transport.api.url" system property at it. tearDown closes
 * the server and clears the property, so the next instance starts clean.
 */
package app.repository

import card.helpers.InfoHelper
import card.mifare.AppConfig
import errors.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class InfoWorkerImplTest {
    /**
     * The property is set in this initializer, before the next field builds the worker on
     * ApiClient.apiService().
     */
    private val server = BackendServer().start().also { System.setProperty("transport.api.url", it.url) }
    private val info = InfoWorkerImpl(InfoHelper(ApiClient.apiService()))

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    private fun regional(key: String) = Settings.getString(SettingsKeys.getRegionalSettingsGroupName(AppConfig.region), key)

    @Test
    fun theOfferAndDocumentsLinksAreKeptInTheRegionsSettings() = runBlocking {
        assertTrue(info.offerUpdateBlock())
        assertTrue(info.regulationsUpdateBlock())

        assertEquals("https://transit.example/offer.pdf", regional("offer"))
        assertEquals("https://transit.example/documents.pdf", regional("documents"))
    }

    @Test
    fun aFailedUpdateForgetsTheStoredLinkAndThrows() = runBlocking {
        AppConfig.regionId = 41
        Settings.putString("settings-41", "offer", "https://old.example/offer")
        Settings.putString("settings-41", "documents", "https://old.example/documents")

        // The try yields 0 when nothing is thrown, so a missing throw fails as 0 against 404.
        assertEquals(404, try { info.offerUpdateBlock(); 0 } catch (e: ApiException) { e.code })
        assertEquals(404, try { info.regulationsUpdateBlock(); 0 } catch (e: ApiException) { e.code })
        assertNull(regional("offer"))
        assertNull(regional("documents"))
    }
}
