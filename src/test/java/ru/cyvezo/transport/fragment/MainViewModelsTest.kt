/*
 * Checks the main-screen view models against a local BackendServer. Each test signs in, calls the
 * models' load methods and pumps the main looper with waitFor until their LiveData settle, then
 * asserts what the server returned. Loads run asynchronously, so isLoading is true right after the
 * calls and turns false only once results are posted. tearDown closes the server and clears the
 * transport.api.url property that signIn set.
 */
package ru.cyvezo.transport.fragment

import card.mifare.AppConfig
import errors.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.activity.ServerConnectViewModel
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class MainViewModelsTest {
    /**
     * JUnit builds one instance per test method, so every test gets its own started server; signIn
     * in setUp points the API at its url.
     */
    private val server = BackendServer().start()

    @Before
    fun setUp() {
        signIn(server)
    }

    @After
    fun tearDown() {
        server.close()
        // signIn and the ping test both set this property, and clearing it keeps one test's
        // address from reaching the next test.
        System.clearProperty("transport.api.url")
    }

    @Test
    fun theMainScreensLoadTheRegionItsCitiesServicesBannersLinksAndNews() {
        // Written before any load call, so the region model finds this value in the region's
        // settings group from the start.
        Settings.putInt(1, SettingsKeys.getRegionalSettingsGroupName(AppConfig.region), "city")
        val region = RegionMapViewModel().apply { loadRegion() }
        val services = ServicesViewModel().apply { loadServices() }
        val banners = BannersViewModel().apply { loadBanners() }
        val info = InfoViewModel().apply { loadInfo() }
        val news = NewsViewModel().apply { loadNews() }
        val loading = listOf(region.isLoading, services.isLoading, banners.isLoading, info.isLoading, news.isLoading)
        // All five models must report loading right after their calls, which shows the loads do
        // not finish synchronously.
        assertTrue(loading.all { it.value == true })
        // The isLoading LiveData were collected once above, so this waits until every model has
        // cleared its own flag.
        waitFor { loading.none { it.value == true } }

        assertEquals("Калужская область", region.regionName.value)
        assertEquals(listOf(MapListItem(1, "Калуга"), MapListItem(2, "Обнинск")), region.cities.value)
        assertEquals(2, services.services.value!!.size)
        assertEquals(listOf("<p>Travel pass</p>"), banners.banners.value!!.map { it.html })
        assertEquals("https://transit.example/offer.pdf", info.offerInfo.value)
        assertEquals("https://transit.example/documents.pdf", info.paymentInfo.value)
        // Sorted because only the set of news ids is asserted, not the order they arrive in.
        assertEquals(listOf(1, 2, 3), news.news.value!!.map { it.id }.sorted())
    }

    @Test
    fun aFailedLoadReportsTheRegionsErrorAndEndsLoading() {
        // With region id 41 the server answers the region request with 404, as the assertion below
        // checks.
        AppConfig.regionId = 41
        val region = RegionMapViewModel().apply { loadRegion() }
        val services = ServicesViewModel().apply { loadServices() }
        // Both conditions are waited on because the region's error and the end of the services'
        // loading are posted independently.
        waitFor { region.errorMessage.value != null && services.isLoading.value == false }
        assertEquals(404, (region.errorMessage.value!!.error as ApiException).code)
        assertEquals(false, region.isLoading.value)
        // A failed services load ends loading without publishing any list, so the value stays
        // null.
        assertNull(services.services.value)
    }

    @Test
    fun theUsersFavouritesLoadAndARemovedOneLeavesThem() {
        val model = FavoriteCardsViewModel()
        model.loadFavorites(false)
        waitFor { model.cards.value != null }
        assertEquals(listOf("9643100000000011"), model.cards.value!!.map { it.number })

        model.removeFavorite("9643100000000011")
        waitFor { model.deletedCard.value != null }
        assertEquals("9643100000000011", model.deletedCard.value)
        // After the removal the favourites list is empty while deletedCard names the removed
        // number.
        assertEquals(emptyList<Any>(), model.favorites.value)
    }

    @Test
    fun thePingTellsWhenTheServerAnswersAgain() {
        val model = ServerConnectViewModel()
        // Closing the server first makes the ping fail. The later ping reaches the new server only
        // through the changed property, so ping must read the address afresh on each call.
        server.close()
        assertFalse(runBlocking { model.ping() })
        BackendServer().start().use {
            System.setProperty("transport.api.url", it.url)
            assertTrue(runBlocking { model.ping() })
        }
    }
}
