/*
 * Gives the virtual-card code one place to reach the card store and the card server. Many
 * accessors hand back the same card worker, this object or the VirtualCardApi object under
 * different names. The shared instance is made on first use. checkCard and load go to the server
 * through VirtualCardApi, and updateCardFields makes sure of a session before it asks for field
 * titles. viewModelFactory lets screens get a VirtualCardViewModel bound to this instance.
 */
package ru.cyvezo.transport

import androidx.lifecycle.ViewModel
import app.cardrequest.CardFieldRequestImpl
import app.repository.VirtualCipurseCardManager
import app.repository.checkCardFields
import card.helpers.SessionHelper
import card.mifare.FeatureFlags
import kotlinx.coroutines.coroutineScope
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardState
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardApi
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorkerImpl
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorkerImpl
import ru.cyvezo.transport.virtualcard.VirtualCipurseCryptoWorkerImpl

/** The region's virtual-card parts, made once for the app: the card store (one for all users of it) and the card server. */
class CityExport(private val cardWorker: VirtualCipurseCardWorker) {
    /**
     * cardWorker, worker and cards all return this one worker; the accessors that return this or
     * VirtualCardApi likewise share a single object.
     */
    fun cardWorker() = cardWorker

    fun worker() = cardWorker

    fun apiProvider() = this

    fun getApi() = VirtualCardApi

    fun profiles() = this

    fun getProfile() = this

    fun cardImages() = this

    fun operations() = VirtualCardApi

    fun paymethods() = VirtualCardApi

    fun cards() = cardWorker

    fun provider() = this

    fun dataSource() = this

    /** The server's check of a phone card: its state under the region's first sector, which the balance screen shows. */
    suspend fun checkCard(vid: String): HashMap<Int, CardCheckResult> {
        // first() throws NoSuchElementException when the region has no sector items.
        val sector = FeatureFlags.getSectorItems().first().sector
        val state = VirtualCardApi.getCardState(cardWorker.getCardNumber(vid))
        // The map holds one entry keyed by that sector; for example, sector 1 gives {1: result},
        // with the number and description taken from the server's state.
        return hashMapOf(sector to CardCheckResult(CardState(sector, state.number, state.description)))
    }

    /** Takes the card's data record from the server. */
    suspend fun load(@Suppress("UNUSED_PARAMETER") sector: Int, number: String) = VirtualCardApi.getCardData(number)

    /** Takes the titles of the personal-card fields [labels] from the server and keeps them. */
    suspend fun updateCardFields(labels: List<String>) = coroutineScope {
        // Runs before the field request so that the request goes out with a session.
        SessionHelper(ApiClient.apiService()).ensureSession(false)
        checkCardFields(VirtualCipurseCardManager(CardFieldRequestImpl(ApiClient.apiService())), labels, this)
    }

    /**
     * Each call builds a new APDU worker and crypto worker around the one shared card worker.
     */
    fun apduWorker(): VirtualCipurseAPDUWorker = VirtualCipurseAPDUWorkerImpl(cardWorker, VirtualCipurseCryptoWorkerImpl())

    /** The view-model factory of the screens that ask for VirtualCardViewModel; other view models come from [fallback]. */
    fun viewModelFactory(fallback: ViewModelProvider.Factory) = object : ViewModelProvider.Factory {
        // The cast holds because modelClass was compared with VirtualCardViewModel just before it.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            if (modelClass == VirtualCardViewModel::class.java) VirtualCardViewModel(this@CityExport) as T
            else fallback.create(modelClass, extras)
    }

    companion object {
        /**
         * Kotlin's lazy makes this once, on first access, and by default is synchronized across
         * threads.
         */
        val instance by lazy { CityExport(VirtualCipurseCardWorkerImpl()) }
    }
}
