/*
 * Activity-scoped state for the card screens. openCard fills it from a card check. The screens
 * then set the chosen sector, operation and amount, and the payment flow stores the created
 * operation. reset clears it before a returned payment is restored. favorites and historyAvailable
 * are LiveData that loadCards and loadProfiles fill; everything else is plain vars with no
 * locking.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.MifareCardManager
import app.ui.CardRepositories
import card.mifare.FeatureFlags
import kotlinx.coroutines.launch
import prefs.UserPrefs
import ru.cyvezo.transport.api.models.card.CardAvailableOperationItem
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * The card that the card screens show and pay for, shared by them through the activity: the session's card
 * ([sessionCard], the tapped card, null for a card checked by number), its number ([sessionInfo]; [cardNumber]
 * throws without one) and its check ([sessionResult]), the sectors' pending operations, and the top-up being paid.
 */
class SharedCardInfoViewModel : ViewModel() {
    var sessionCard: MifareCardManager? = null
    var sessionInfo: String? = null
    var sessionResult: Map<Int, CardCheckResult>? = null
    var cardId: String? = null
    var cardTitle = ""
    var cardColorIndex: Int? = null
    var isVirtual = false
    var isMainCard = false
    var isLocked = false
    var hasCard = false
    var isActive = true
    /** The sectors whose page offers a top-up: a purchase is made on the tapped card, so none for a card checked by number. */
    var sectorFlags: Set<Int> = emptySet()
    var sectorInfos: MutableMap<Int, SectorOperationInfo> = HashMap()
    val historyAvailable = MutableLiveData<Boolean>()
    val favorites = MutableLiveData<List<FavoriteCardItem>?>()
    var selectedSector: Int? = null
    var selectedOperation: CardAvailableOperationItem? = null
    var operationAmount: Int? = null
    var createdOperation: CardCreatedOperation? = null
    /** The SBP way of paying was chosen (the payment goes on in a bank app). */
    var returnedFromExternal = false

    val cardNumber: String get() = sessionInfo!!
    val cardName get() = cardTitle
    val sectorResults get() = sessionResult.orEmpty()
    val sectorOperations get() = sectorInfos
    val operationItem get() = selectedOperation
    /**
     * False while favorites is not loaded or null; entries are compared with sessionInfo by
     * number.
     */
    val isFavoriteCard get() = favorites.value.orEmpty().any { it.number == sessionInfo }

    fun getSelectedCardId() = cardId.orEmpty()

    /**
     * Clears the card and payment state; isActive and the LiveData values (favorites,
     * historyAvailable) keep what they held.
     */
    fun reset() {
        sessionCard = null
        sessionInfo = null
        sessionResult = null
        cardId = null
        cardTitle = ""
        cardColorIndex = null
        isVirtual = false
        isMainCard = false
        isLocked = false
        hasCard = false
        sectorFlags = emptySet()
        sectorInfos = HashMap()
        selectedSector = null
        selectedOperation = null
        operationAmount = null
        createdOperation = null
        returnedFromExternal = false
    }

    /** A physical card checked by a tap ([card]) or by its number: its sectors' results and pending operations. */
    fun openCard(card: MifareCardManager?, results: Map<Int, CardCheckResult>, infos: Map<Int, SectorOperationInfo>) {
        sessionCard = card
        hasCard = card != null
        sessionResult = results
        // The number comes from the first result, and first() throws on an empty map; cardId
        // starts as the same number.
        sessionInfo = results.values.first().state.number
        cardId = sessionInfo
        // Copied, so later edits of sectorInfos leave the caller's map alone.
        sectorInfos = HashMap(infos)
        // A sector is flagged when one of its available operations has type 0; for example,
        // results {1: ops [type 0], 2: ops [type 3]} give {1}.
        sectorFlags = if (card == null) emptySet() else results.filterValues { r -> r.options?.availableOperations.orEmpty().any { it.type == 0 } }.keys
    }

    /** The user's cards, for the favourite star and the trips item. */
    fun loadCards() {
        // When logged out, favorites keeps whatever it held.
        if (!UserPrefs.isLoggedIn()) return
        viewModelScope.launch {
            // Any load error leaves favorites null, which isFavoriteCard treats as no favourites.
            favorites.value = try {
                CardRepositories().load()
            } catch (e: Exception) {
                null
            }
        }
    }

    /** The user's profile decides whether the card's history can be shown. */
    fun loadProfiles() {
        // Set with setValue, so this must be called on the main thread.
        historyAvailable.value = UserPrefs.isLoggedIn() && FeatureFlags.isHistoryEnabled()
    }
}
