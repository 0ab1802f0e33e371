/*
 * Checks that banners are cached by their arguments. After the region id changes, a cached list
 * still comes back, while refreshBanners goes to the server and throws an ApiException carrying
 * 404.
 */
package app.repository

import card.mifare.AppConfig
import errors.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.helpers.ApiClient
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class BannerSourceImplTest {
    /**
     * The URL property is set while the fields are initialised, before apiService is called for
     * banners.
     */
    private val server = BackendServer().start().also { System.setProperty("transport.api.url", it.url) }
    private val banners: BannerSource = BannerSourceImpl(ApiClient.apiService())

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun aMapsBannersInALanguageAreLoadedOnceAndKeptUntilRefreshed() = runBlocking {
        assertEquals(listOf("<p>Travel pass</p>"), banners.getBanners(1, 5, "en").map { it.html })
        assertEquals(listOf("<p>Проездной</p>"), banners.getBanners(1, 1, "ru").map { it.html })

        AppConfig.regionId = 41
        // Served from the cache, since a server call with region 41 fails, as the next line shows.
        assertEquals(listOf("<p>Travel pass</p>"), banners.getBanners(1, 5, "en").map { it.html })
        // The try expression gives 0 on a normal return and the ApiException's code otherwise.
        assertEquals(404, try { banners.refreshBanners(1, 5, "en"); 0 } catch (e: ApiException) { e.code })
    }
}
