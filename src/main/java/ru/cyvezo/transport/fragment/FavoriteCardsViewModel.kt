/*
 * Loads, adds and removes the user's favourite cards through FavoriteWorker, making sure a session
 * is open before each call. After add and remove, the list in favorites is edited locally instead
 * of being reloaded. loadedFor records the user id the list belongs to. Every failure is swallowed
 * and leaves the list unchanged.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.FavoriteWorker
import app.repository.FavoriteWorkerImpl
import card.helpers.FavoriteCardsHelper
import card.helpers.SessionHelper
import card.mifare.AppConfig
import errors.ApiException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/** The signed-in user's favourite cards on the server; [deletedCard] is the number of the last one removed. */
class FavoriteCardsViewModel : ViewModel() {
    private val sessionHelper = SessionHelper(ApiClient.apiService())
    private val worker: FavoriteWorker = FavoriteWorkerImpl(FavoriteCardsHelper(ApiClient.apiService()))
    private var editMode = false
    val favorites = MutableLiveData<List<FavoriteCardItem>>()
    val cards: LiveData<List<FavoriteCardItem>> get() = favorites
    val deletedCard = MutableLiveData<String>()
    val selectedCard = MutableLiveData<FavoriteCardItem>()
    /**
     * The user id of the last successful load, or null before any load has succeeded.
     */
    private var loadedFor: Int? = null

    fun setEditMode(on: Boolean) {
        editMode = on
    }

    /** Loads the list unless it is loaded already for this user and the load is not [forced]. */
    fun loadFavorites(forced: Boolean) {
        // Example: a list loaded for user 5 is reused while AppConfig.userId is 5. After a switch
        // to user 7, or when forced, the list loads again.
        if (!forced && favorites.value != null && loadedFor == AppConfig.userId) return
        viewModelScope.launch {
            try {
                openSession()
                favorites.value = worker.getFavoriteCardsList()
                // Set only after a successful load, so a failed load keeps the previous marker.
                loadedFor = AppConfig.userId
            } catch (e: Exception) {
            }
        }
    }

    fun removeFavorite(number: String) {
        viewModelScope.launch {
            try {
                openSession()
                worker.removeFavoriteCard(number)
                // Drops every entry with this number from the local copy. When no list has been
                // loaded, the result is an empty list.
                favorites.value = favorites.value.orEmpty().filter { it.number != number }
                deletedCard.value = number
            } catch (e: Exception) {
            }
        }
    }

    // The balance screen's names: the list, and the last card removed.
    val cardsLiveData: LiveData<List<FavoriteCardItem>> get() = favorites
    val historyLiveData: LiveData<String> get() = deletedCard

    fun addFavorite(number: String) {
        viewModelScope.launch {
            try {
                openSession()
                worker.addFavoriteCard(number, null, "")
                // Appends locally an item built only from the number, with FavoriteCardItem's
                // defaults for its other fields. A number already in the list appears twice until
                // the next load.
                favorites.value = favorites.value.orEmpty() + FavoriteCardItem(number)
            } catch (e: Exception) {
            }
        }
    }

    private suspend fun openSession() {
        val session = sessionHelper.ensureSession(false)
        // A non-zero session status becomes an ApiException, which the calling methods' catch
        // blocks swallow.
        if (session.status != 0) throw ApiException(session.status)
    }
}
