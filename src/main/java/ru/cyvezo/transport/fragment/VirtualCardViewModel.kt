/*
 * Keeps the virtual transport cards stored on the phone and the server's card list in LiveData
 * caches for the card screens. Server calls go through cityExport.apiProvider().getApi(), and the
 * phone's stored cards through cityExport.cardWorker(). checkCardListPool loads the server list
 * into activeCardsList, allowing one load at a time and reusing a recent list. fetchCardList,
 * loadCards and checkCardsAvailableForRestoreAndActivate then publish that list, along with
 * per-vid lookups from the card worker. Card operations such as restoreCard first suspend in
 * waitForVirtualCardOperations until the should* flags are clear and App.currentOperation is
 * empty. updateCardProfiles fills loadedProfiles and loadedColors, and
 * updateActivateAvailableCardProfilesInfo narrows them to the profiles the server list uses.
 */
package ru.cyvezo.transport.fragment

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.ui.CardProcessingCoroutine
import card.mifare.AppConfig
import card.mifare.FeatureFlags as CardFeatures
import card.mifare.AppLogger as Logger
import errors.ApiException
import errors.ErrorResult as ErrorEvent
import helpers.AppHelpers
import helpers.Prefs
import java.util.Calendar
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import card.helpers.CardApi
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutInfo
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import work.BackgroundCheck

/**
 * Every method works on the CityExport it is given: cardWorker() serves the cards stored on the
 * phone, and apiProvider().getApi() serves the server calls.
 */
class VirtualCardViewModel(private val cityExport: CityExport) : ViewModel() {

    val shouldUpdateCardListsInfo = 2
    val shouldUpdateLookupCacheInfo = 1

    var shouldUpdateCardsNumbers = false
    /**
     * Becomes true once updateCardsPersoInfo finishes a pass; nothing in this class sets it back
     * to false.
     */
    var persoInfoLoaded = false

    val updateFinished = MutableLiveData<CardIssueOperation>()
    val updatePreloadNumbersFinished = MutableLiveData(false)
    private val spareFlag = MutableLiveData(false)
    val updateCardsNumbersFinished = MutableLiveData(false)
    val updateCardListsFinished = MutableLiveData(false)
    /**
     * Maps each vid to its visual info; fetchCardList rebuilds it for every key of
     * updateCardProfileCache.
     */
    val updateLookupCache = MutableLiveData<HashMap<String, VirtualCardVisualInfo>>(
        HashMap()
    )
    /**
     * Starts true and is held true during each updateCardsPersoInfo pass; it ends false only after
     * that pass has published updateCardPersoinfoCache.
     */
    val updateLookupCacheHasErrors = MutableLiveData(true)
    /**
     * Maps each vid to whether the card worker holds the card's full data
     * (findAvailableCardByVid); fetchCardList rebuilds it.
     */
    val updateCardStatusCache = MutableLiveData<HashMap<String, Boolean>>(
        HashMap()
    )
    /**
     * Keyed by the phone's vids and rebuilt by fetchCardList; lookUpVid and isCardStatusActive
     * search its values by card number.
     */
    val updateCardProfileCache = MutableLiveData<HashMap<String, CardListItem>>(
        HashMap()
    )
    /**
     * Maps each vid to its perso detail; vids whose fetch failed or returned null are absent.
     */
    val updateCardPersoinfoCache = MutableLiveData<HashMap<String, PCardInfoDetail>>(
        HashMap()
    )
    /**
     * Maps each vid to its photo; vids without a photo are absent.
     */
    val updateCardPhotoCache = MutableLiveData<HashMap<String, String>>(
        HashMap()
    )
    /**
     * Maps each vid to cardExpDateValid applied to the card's stored expiry date.
     */
    val updateCardExpdateCache = MutableLiveData<HashMap<String, VirtualCardExpDateStatus>>(
        HashMap()
    )
    /**
     * Server cards whose number matches none of updateCardProfileCache's values, that is, cards
     * not stored on this phone.
     */
    val updateActiveCards = MutableLiveData<List<CardListItem>>(
        emptyList()
    )
    /**
     * Server cards with status 200, filled only while CardFeatures.isEnabled(); otherwise it stays
     * an empty list.
     */
    val updateActivatedCards = MutableLiveData<List<CardListItem>>(
        emptyList()
    )
    /**
     * The whole server list as held in activeCardsList at its last publish.
     */
    val updateAvailableCards = MutableLiveData<List<CardListItem>>(
        emptyList()
    )
    val updateAvailableCardsInfo = MutableLiveData(false)
    /**
     * After a restore, receives the restored card's profile id, or 0 when the list gave none.
     */
    val updateSetSelectedCard = MutableLiveData<Int>()
    /**
     * Pulsed true and then false at each restore.
     */
    val updateSelectedCardVid = MutableLiveData(false)
    /**
     * ApiExceptions from restoreCard are posted here through AppHelpers.postError.
     */
    val updateCardChecking = MutableLiveData<ErrorEvent>()
    val updateCardCheckResult = MutableLiveData<HashMap<Int, CardCheckResult>>()
    val updateCardOperationsList = MutableLiveData<HashMap<Int, SectorOperationInfo>>()
    val updatePaymethodsList = MutableLiveData<List<PaymethodItem>>(
        emptyList()
    )
    val updateOperationInProgress = MutableLiveData(false)
    val updateOperationActivation = MutableLiveData<CardApi>()

    val showHelp = MutableLiveData<ErrorEvent>()

    /**
     * waitForVirtualCardOperations keeps waiting while any of the six should* flags below is true.
     */
    private var shouldUpdatePreloadNumbers = false
    private var shouldUpdateCardOperationsCacheInfo = false
    private var shouldStopCardMapContent = false
    private var shouldUpdateCardChecking = false
    /**
     * 1800000 ms is 30 minutes, and the 30000 ms on the next line is 30 seconds.
     */
    private val autoActivationUpdateTimeoutMsec: Long = 1800000L
    private val operationIgnoreTimeoutMsec: Long = 30000L
    private val autoActivationMaxPackagesSize = 5
    /**
     * Written only by switchAutoactivationRegime, inside viewModelScope.
     */
    private var autoActivationRegime = 0
    private var autoActivationJob: Job? = null
    private var selectedCardVid: String? = null
    /**
     * The last server list that checkPCardListPool loaded successfully. A failed load keeps the
     * earlier list, so readers may see an older one.
     */
    private var activeCardsList: List<CardListItem> = emptyList()
    private var shouldActivateSelectedCard = false
    private var shouldUpdateActivationCache = false
    private var shouldUpdateAutoActivationCache = false

    private val autoActivationFlow = MutableLiveData(false)

    private var lastIterationStartAutoActivation: Long = 0

    /**
     * Every profile from loadCardProfiles; getAdditionalOrder and getIssuePriceFor search it by
     * id.
     */
    private val availableCardProfiles = MutableLiveData<List<CardProfile>>(emptyList())
    /**
     * Holds only the colours of profiles referenced by the server list, as published by
     * updateActivateAvailableCardProfilesInfo.
     */
    val activateAvailableCardColors = MutableLiveData<HashMap<Int, CardColor>>(HashMap())
    /**
     * Null until the first publish, so getIssuePeriodFor and getExtendPriceFor return 0 until
     * then.
     */
    val activateAvailableCardProfiles = MutableLiveData<HashMap<Int, CardProfile>>()
    private val operationActionsList = MutableLiveData(HashMap<String, Int>())
    val updateFinishedExpdate = MutableLiveData(false)

    private var selectedCardActivationStartTime: Long = 0

    /**
     * Maps profile ids to profiles; it is cleared and refilled after each successful
     * updateCardProfiles load.
     */
    private val loadedProfiles = HashMap<Int, CardProfile>()

    /**
     * Never cleared, so the colour of a profile dropped by a later load can still be found.
     */
    private val loadedColors = HashMap<Int, CardColor>()

    private var lastActualPaymentFlag = true

    /**
     * The white label that activeCardsList was loaded for. checkCardListPool reloads whenever
     * AppConfig.whiteLabel differs from it.
     */
    private var cardListWhiteLabel = 123456789

    /**
     * Wall-clock time, in ms, of the last successful list load; the 5-second reuse rule measures
     * from it.
     */
    private var cardListLoadTime: Long = 0

    /**
     * While true, other checkCardListPool callers poll instead of loading. Every writer shown here
     * runs in viewModelScope, on the main thread.
     */
    private var cardListLoading = false

    val cardRepository get() = cityExport

    var updateJob: Job? = null

    /** The check loop's pause while a card waits for the server, and the age at which a card is checked again. */
    val pollIntervalMs = 15000L
    val cacheTimeoutMs = TimeUnit.HOURS.toMillis(1)

    var isInitialized = false
    var pendingVid: String? = null

    var isRestoreBusy = false
    var isActivateBusy = false
    var isBackgroundRunning = false
    val isUpdating = MutableLiveData(false)

    var retryCount = 0
    val maxRetries = 3

    /**
     * Equals the status value 200 that hasActiveCards, isCardStatusActive and the activated-card
     * filter compare against.
     */
    val stateSuccess = 200
    val stateLoading = 1
    val selectedProfile = MutableLiveData<Int>()

    /** The vids of the user's cards on this phone, as the last [loadCards] found them. */
    val cards = MutableLiveData<List<String>>()
    /**
     * Cleared by refresh.
     */
    var needsRefresh = false
    var lastPaymentTime = 0L
    /**
     * Set by refreshTokens only after a preload succeeds.
     */
    var lastUpdateTime = 0L

    var nfcWriteMode = false
    var isPending = false
    var isAttaching = false
    val isPaymethodsLoading = MutableLiveData(false)
    val profileState = MutableLiveData<CityExport?>()
    /**
     * Several names share one LiveData object: checkResults and cardInfoResult are both
     * updateCardCheckResult, and persoInfos and pCardDetails are both updateCardPersoinfoCache. A
     * value set through one name is seen through all of them.
     */
    val checkResults get() = updateCardCheckResult
    val cardInfoResult get() = updateCardCheckResult
    val sectorInfos get() = updateCardOperationsList
    val paymethods get() = updatePaymethodsList
    val errorMessage get() = updateCardChecking
    val persoInfos get() = updateCardPersoinfoCache
    val pCardDetails get() = updateCardPersoinfoCache
    val pCardProgress get() = updateCardPhotoCache
    val cardVisualInfo get() = updateLookupCache
    val cardColors get() = activateAvailableCardColors
    val cardStatuses get() = updateCardStatusCache
    val cardExpireDates get() = updateCardExpdateCache
    val cardItems get() = updateCardProfileCache
    val restoreResult get() = updateSetSelectedCard
    val cardFlags = MutableLiveData<HashMap<String, Boolean>>()

    /** The card screen's look (visibilities, colours, texts) where a host sets it; nothing in the app does, so the layout's stays. */
    val cardVisible = MutableLiveData<Int>()
    val logoVisible = MutableLiveData<Int>()
    val buttonVisible = MutableLiveData<Int>()
    val cardColor = MutableLiveData<Int>()
    val textColor = MutableLiveData<Int>()
    val backgroundColor = MutableLiveData<Int>()
    val cardText = MutableLiveData<String>()

    /** The profile id of each card on the phone, as the server lists it. */
    val cardTariffIds: LiveData<Map<String, Int>>
        get() = MutableLiveData(updateCardProfileCache.value.orEmpty().filterValues { it.profile != null }.mapValues { it.value.profile!! })

    /** Set once the phone's card list is read in ([cards]). */
    val loadingFinished: LiveData<Boolean> = cards.map { true }

    /** Whether the server lists cards that can be restored on this phone ([restorableNumbers]). */
    val restoreVisible: LiveData<Boolean> = updateAvailableCards.map { restorableNumbers().isNotEmpty() }

    /** The numbers of the server's cards not on this phone, while restoring is allowed. */
    fun restorableNumbers() =
        if (CardFeatures.isRestoreAllowed()) updateAvailableCards.value.orEmpty().map { it.number } - cityExport.cardWorker().getUserCardsList().map(::findSerialByCid).toSet()
        else emptyList()

    /** The phone card's state for the screen: 0 waiting, 1 read, 2 written, 3 done, -1 off, -2 error; readers' sessions come in from [App.cardStates]. */
    val hceState = MediatorLiveData<Int>().apply { addSource(App.cardStates) { value = it } }

    /**
     * Overrides the value from App.cardStates until that source emits again.
     */
    fun setHCEState(state: Int) {
        hceState.value = state
    }

    fun setCardSelected(vid: String) = selectCard(vid)

    fun getCardStatus(vid: String) = findCardStatus(vid)

    /**
     * Delegates to checkLocalExpdate, so the result is true once 48 hours have passed since the
     * day of the card's last status.
     */
    fun isUpdateRequired(vid: String) = checkLocalExpdate(vid)

    fun getExpDateStatus(vid: String) = getCardExpDateStatus(vid)

    /**
     * Returns "" when the worker has no expiry date for the vid.
     */
    fun getExpireDate(vid: String) = findCardExpdate(vid) ?: ""

    fun getTariffPrice(profileId: Int) = getExtendPriceFor(profileId)

    /**
     * True if any stored vid's last status is 200; false when the phone has no cards.
     */
    fun hasActiveCards() = cityExport.cardWorker().getUserCardsList().any { findCardStatus(it) == 200 }

    /** The artwork of the card's colour, or "" without one. */
    fun getCardImage(vid: String) = cityExport.cardWorker().getCardColor(vid)?.artwork ?: ""

    /** The new-card page leads to the issue, which offers the region's profiles. */
    fun viewPIN() = updateCardProfiles()

    /** Checks the card on the server (CardProcessingCoroutine); the results come in [cardInfoResult]. */
    fun requestCardInfo(activity: Activity, vid: String) {
        // CardProcessingCoroutine receives this view model, so its results land in this view
        // model's LiveData. The job is cancelled when viewModelScope is.
        viewModelScope.launch { CardProcessingCoroutine(this@VirtualCardViewModel, vid, activity).run(this) }
    }

    suspend fun awaitIdle() = waitForVirtualCardOperations()

    /**
     * Same check as isUpdateRequired.
     */
    fun needsUpdate(vid: String) = checkLocalExpdate(vid)

    /**
     * forced only decides whether perso info is reloaded; fetchCardList always finishes with a
     * forced updateCardsData.
     */
    fun refreshAllCards(forced: Boolean) = fetchCardList(forced)

    fun prepareCardsCheck() {
        // Observers see false until loadCards or fetchCardList sets the flag true again.
        updateCardListsFinished.value = false
    }

    fun setCardsChecking(checking: Boolean) {
        // While this is true, waitForVirtualCardOperations holds every waiting operation;
        // checkCards clears it after its preload.
        shouldUpdateCardChecking = checking
    }

    /** Takes every stored card's status from the server; card operations wait until it is over. */
    fun checkCards() {
        viewModelScope.launch {
            try {
                // A failed preload is dropped, so the flag below is still cleared.
                cityExport.cardWorker().cardsPreload()
            } catch (err: Exception) {
            }
            // Cleared before fetchCardList, so that operations waiting on it can go on.
            shouldUpdateCardChecking = false
            fetchCardList(false)
        }
    }

    companion object {
        /** Whether the system lets the app run the background card check (the app is exempt from battery optimisation). */
        fun isBackgroundWorkAllowed() =
            (App.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(App.getContext().packageName)

        /**
         * Counts the background warnings shown. Each call that finds the warning-required flag set
         * adds one to the stored counter, clears the flag and records the time. It returns true
         * while the counter is below 3. Example: counter 2 with the flag set gives counter 3 and
         * returns false; counter 2 with the flag clear returns true.
         */
        fun atLastWarningShowApplicable(): Boolean {
            var lastVirtualCardWarningCount = Settings.getInt("settings", "virtual-card-background-warning-required-counter")
            if (Settings.getBoolean("settings", "virtual-card-background-warning-required", false)) {
                lastVirtualCardWarningCount++
                Settings.putInt(lastVirtualCardWarningCount, "settings", "virtual-card-background-warning-required-counter")
                // Clearing the flag makes each warning count once, however often this is called.
                Settings.setBackgroundWarningRequired(false)
                Settings.putLong("settings", "virtual-card-last-background-check", System.currentTimeMillis())
            }

            return lastVirtualCardWarningCount < 3
        }
    }

    /**
     * Narrows loadedProfiles to the profiles referenced by updateAvailableCards and publishes them
     * with their colours. Example: server items with profiles 3, 3 and null give one entry, 3, if
     * loadedProfiles holds 3; profile 7 missing from loadedProfiles is skipped.
     */
    private fun updateActivateAvailableCardProfilesInfo() {
        Logger.log("PROFILE_CHECK", "updateActivateAvailableCardProfilesInfo", false)
        Logger.log("NITECORE", "updateActivateAvailableCardProfilesInfo()", false)
        viewModelScope.launch {
            val profiles = HashMap<Int, CardProfile>()
            val colors = HashMap<Int, CardColor>()
            // Items without a profile id are skipped, and so are ids that loadedProfiles does
            // not know. Colours are keyed by their own id, as their readers look them up.
            for (item in updateAvailableCards.value.orEmpty()) {
                val profileId = item.profile ?: continue
                loadedProfiles[profileId]?.let { profiles[profileId] = it }
                loadedProfiles[profileId]?.color?.id?.let { id -> loadedColors[id]?.let { colors[id] = it } }
            }
            activateAvailableCardProfiles.value = profiles
            activateAvailableCardColors.value = colors
        }
    }

    /**
     * Loads the server card list into activeCardsList, which every caller shares. Only one load
     * runs at a time; the others wait and then usually reuse its result.
     */
    private suspend fun checkCardListPool(forced: Boolean) {
        // Polls every 100 ms. A waiter that then finds a list under 5 s old returns without
        // loading, unless forced.
        while (cardListLoading) {
            delay(100L)
        }

        // a list loaded less than 5 seconds ago for the same white label is reused unless forced
        if (!forced && activeCardsList.isNotEmpty()
            && abs(System.currentTimeMillis() - cardListLoadTime) <= 5000L
            && cardListWhiteLabel == AppConfig.whiteLabel
        ) {
            // Example: a list loaded at t, called unforced at t+3000 ms with the same white label,
            // returns here; at t+6000 ms it reloads. Because of abs, a clock moved back by up to 5
            // s also counts as recent.
            return
        }

        // On failure, activeCardsList, the load time and the white label all keep their earlier
        // values, so even a failed forced load leaves the old list in place.
        try {
            cardListLoading = true
            val cards = cityExport.apiProvider().getApi().getCardList()
            activeCardsList = cards
            cardListWhiteLabel = AppConfig.whiteLabel
            cardListLoadTime = System.currentTimeMillis()
        } catch (err: Exception) {
        }
        // Reset after the catch, so a failed load does not leave other callers polling.
        cardListLoading = false
    }

    /**
     * Checks every 200 ms and returns only when all six flags are false and App.currentOperation
     * is null or empty. There is no time limit, so a flag left true holds its callers for as long
     * as it stays true.
     */
    private suspend fun waitForVirtualCardOperations() {
        while (true) {
            if (!shouldActivateSelectedCard
                && !shouldUpdateActivationCache
                && !shouldUpdateCardOperationsCacheInfo
                && !shouldStopCardMapContent
                && !shouldUpdateCardChecking
                && !shouldUpdateAutoActivationCache
            ) {
                // Only App.currentOperation is read while holding App's monitor; the flags are
                // read without a lock.
                val currentOperation: String?
                synchronized(App) {
                    currentOperation = App.currentOperation
                }
                if (currentOperation.isNullOrEmpty()) {
                    return
                }
            }

            // Also reached when the flags are clear but App still names an operation.
            delay(200L)
        }
    }

    /**
     * Searches updateCardProfileCache by card number; returns null when nothing matches and the
     * first match in HashMap order when several do.
     */
    fun lookUpVid(number: String): String? {
        val cardList = updateCardProfileCache.value ?: return null
        return cardList.entries.firstOrNull { it.value.number == number }?.key
    }

    /**
     * Restores a server card onto this phone. It waits until no operation runs, asks the server to
     * restore the card under its profile, finishes the operation and stores the number. It then
     * reloads the list, republishes it and refreshes the caches. Failures after the server restore
     * are dropped step by step; an ApiException before that reaches updateCardChecking.
     */
    fun restoreCard(number: String) {
        viewModelScope.launch {
            var profileId = 0
            var noUserCards = false
            try {
                waitForVirtualCardOperations()
                // Read before the restore, so that when the restored card is the phone's first,
                // the background check is scheduled at the end.
                noUserCards = cityExport.cardWorker().getUserCardsList().isEmpty()
                profileId = try {
                    // first throws when no item has the number; that case and a null profile both
                    // give 0.
                    updateAvailableCards.value?.first { it.number == number }?.profile ?: 0
                } catch (err: Exception) {
                    0
                }
                // A failure here skips everything below, including the refresh, and goes to the
                // outer catch.
                val operation = cityExport.apiProvider().getApi().restoreCard(number, profileId)

                try {
                    cityExport.apiProvider().getApi().finishOperation(operation.id)

                    try {
                        // Stores the number under the operation id; a failure here does not stop
                        // the list reload.
                        cityExport.cardWorker().updateCardNumber(operation.id, number)
                    } catch (err: Exception) {
                    }

                    try {
                        // Forced, so the list is fetched again even if one was loaded less than 5
                        // s ago.
                        checkCardListPool(true)

                        try {
                            updateAvailableCards.value = activeCardsList
                            // Publishes the same way as checkCardsAvailableForRestoreAndActivate:
                            // keeps the server cards whose number is not among the phone's.
                            updateActiveCards.value = activeCardsList.filter { cardListItem ->
                                val localCardNumbers = (updateCardProfileCache.value ?: HashMap()).values.map { it.number }
                                !localCardNumbers.contains(cardListItem.number)
                            }
                            updateActivatedCards.value = if (CardFeatures.isEnabled()) {
                                activeCardsList.filter { it.status == 200 }
                            } else {
                                emptyList()
                            }
                            updateActivateAvailableCardProfilesInfo()
                        } catch (err: Exception) {
                        }
                    } catch (err: Exception) {
                    }

                    try {
                        // setValue delivers to active observers right away, so they receive true
                        // and then false.
                        updateSelectedCardVid.value = true
                        updateSelectedCardVid.value = false
                    } catch (err: Exception) {
                    }
                } catch (err: Exception) {
                }

                viewModelScope.launch {
                    // Receives 0 when the card's profile was unknown.
                    updateSetSelectedCard.value = profileId
                }
                // Passes true, so perso info is reloaded as well when CardFeatures is enabled.
                fetchCardList(true)
                if (noUserCards) {
                    checkAndStartBackgroundCardCheckTask()
                }
            } catch (err: Exception) {
                // isActive prevents posting an error while the scope is being cancelled.
                if (err is ApiException && isActive) {
                    AppHelpers.postError(err, false, updateCardChecking)
                }
            }
        }
    }

    fun selectCard(vid: String) {
        viewModelScope.launch {
            cityExport.cardWorker().selectCard(vid)
        }
    }

    /**
     * True only when virtual cards are available and CardFeatures is enabled, and then only if the
     * phone holds cards or restoring is allowed. Any exception gives false.
     */
    fun hasVirtualCardsToShow(): Boolean {
        try {
            if (AppConfig.virtualCardsAvailable()) {
                if (CardFeatures.isEnabled()) {
                    if (cityExport.cardWorker().getUserCardsList().isNotEmpty()) {
                        return true
                    }
                    if (CardFeatures.isRestoreAllowed()) {
                        return true
                    }
                }
            }
        } catch (unused: Exception) {
        }
        return false
    }

    /**
     * If loading fails, the previous updateAvailableCards stays, but the phone's vids and the
     * finished flag are still published.
     */
    fun loadCards(forced: Boolean = false) {
        viewModelScope.launch {
            try {
                checkCardListPool(forced)
                updateAvailableCards.value = activeCardsList
            } catch (err: Exception) {
            }
            cards.value = cityExport.cardWorker().getUserCardsList()
            updateCardListsFinished.value = true
        }
    }

    /**
     * fetchCardList runs its synchronous part first. loadCards then starts another list check,
     * which waits on or reuses the load that fetchCardList began.
     */
    fun refresh(withPersoInfo: Boolean) {
        needsRefresh = false
        fetchCardList(withPersoInfo)
        loadCards()
    }

    /** Takes the phone cards' statuses and profiles from the server, then republishes the card caches. */
    fun refreshTokens() {
        viewModelScope.launch {
            try {
                cityExport.cardWorker().cardsPreload()
                lastUpdateTime = System.currentTimeMillis()
            } catch (err: Exception) {
            }
            // Runs even when the preload failed, republishing the stored data.
            fetchCardList(false)
        }
    }

    /**
     * Waits until no operation runs, then logs the tag.
     */
    fun downloadOfo(tag: String, textIncrement: Any?) {
        viewModelScope.launch {
            waitForVirtualCardOperations()
            Logger.log(tag, "download requested", false)
        }
    }

    fun switchAutoactivationRegime(regime: Int) {
        viewModelScope.launch {
            autoActivationRegime = regime
        }
    }

    /**
     * Does nothing while App.cardProfilesEnabled is false. Otherwise it loads every profile,
     * indexes the profiles and their colours, and forces a list check. A failed load keeps the
     * previous profiles.
     */
    fun updateCardProfiles() {
        viewModelScope.launch {
            try {
                if (!App.cardProfilesEnabled) {
                    return@launch
                }
                availableCardProfiles.value = cityExport.apiProvider().getApi().loadCardProfiles()

                viewModelScope.launch {
                    // loadedProfiles is cleared before the refill, so dropped profiles disappear;
                    // loadedColors only gains entries.
                    loadedProfiles.clear()
                    for (profile in availableCardProfiles.value.orEmpty()) {
                        loadedProfiles[profile.id] = profile
                        profile.color?.let { loadedColors[it.id] = it }
                    }
                }
                updateCardsData(true)
            } catch (err: Exception) {
            }
        }
    }

    /**
     * Rebuilds the card caches. The profile cache is built at once. Separate launches then fill
     * the visual, status and expiry caches from its keys, check the server list and set the
     * finished flag, and a forced updateCardsData runs last.
     */
    fun fetchCardList(withPersoInfo: Boolean) {
        if (withPersoInfo && CardFeatures.isEnabled()) {
            updateCardsPersoInfo()
        }

        // The user's cards on this phone, each as the last loaded server list has it, else as stored.
        updateCardProfileCache.value = HashMap(cityExport.cardWorker().getUserCardsList().associateWith { vid ->
            activeCardsList.firstOrNull { it.number == findSerialByCid(vid) } ?: CardListItem(findSerialByCid(vid), null, findCardStatus(vid))
        })

        viewModelScope.launch {
            val visualInfo = HashMap<String, VirtualCardVisualInfo>()
            for (vid in updateCardProfileCache.value.orEmpty().keys) {
                // Each launch reads the profile cache as it stands when that launch runs.
                visualInfo[vid] = cityExport.cardWorker().getCardVisualInfo(vid)
            }
            updateLookupCache.value = visualInfo
        }

        viewModelScope.launch {
            val statuses = HashMap<String, Boolean>()
            for (vid in updateCardProfileCache.value.orEmpty().keys) {
                // True when the card worker holds the card's full data.
                statuses[vid] = findAvailableCardByVid(vid)
            }
            updateCardStatusCache.value = statuses
        }

        viewModelScope.launch {
            val expdates = HashMap<String, VirtualCardExpDateStatus>()
            for (vid in updateCardProfileCache.value.orEmpty().keys) {
                expdates[vid] = getCardExpDateStatus(vid)
            }
            updateCardExpdateCache.value = expdates
        }

        viewModelScope.launch {
            try {
                checkCardListPool(false)
            } catch (err: Exception) {
            }
            // Published even when the load failed; in that case it is the previous list.
            updateAvailableCards.value = activeCardsList
        }

        viewModelScope.launch {
            // Does not wait for the list load launched above.
            updateCardListsFinished.value = true
        }

        // forced: if the unforced load above is still running, this waits on cardListLoading and
        // then loads again.
        updateCardsData(true)
    }

    /**
     * Takes the vids from the regional group's virtual-card-user-set preference, fetches each
     * card's perso detail, skips failures and publishes the map. The error flag is held true until
     * the end.
     */
    fun updateCardsPersoInfo() {
        viewModelScope.launch {
            updateLookupCacheHasErrors.value = true
            val persoInfo = HashMap<String, PCardInfoDetail>()
            updateLookupCacheHasErrors.value = true
            val groupName = SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel)
            val userSet = Prefs.getString(groupName, 0, "virtual-card-user-set", null)
            // Split on "|": "v1|v2" gives v1 and v2. With no stored set the loop is empty and an
            // empty map is published.
            val vids = ArrayList<String>(if (userSet != null) userSet.split("|") else emptyList())
            updateLookupCacheHasErrors.value = true

            for (vid in vids) {
                updateLookupCacheHasErrors.value = true
                Logger.log("PERSOINFO", "GET $vid", false)
                val detail = try {
                    cityExport.cardWorker().getPCardInfoDetail(vid)
                } catch (err: Exception) {
                    null
                }
                if (detail != null) {
                    persoInfo[vid] = detail
                }
            }

            updateCardPersoinfoCache.value = persoInfo
            persoInfoLoaded = true
            // persoInfoLoaded is already true here, so each of the following assignments also
            // leaves the flag false.
            updateLookupCacheHasErrors.value = false
            updateLookupCacheHasErrors.value = !persoInfoLoaded
            updateLookupCacheHasErrors.value = !persoInfoLoaded
        }
    }

    /**
     * Uses the same stored vid set as updateCardsPersoInfo; failed or null photos are left out of
     * the published map.
     */
    fun updateCardsPersoPhotoInfo() {
        viewModelScope.launch {
            val photos = HashMap<String, String>()
            val groupName = SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel)
            val userSet = Prefs.getString(groupName, 0, "virtual-card-user-set", null)
            val vids = ArrayList<String>(if (userSet != null) userSet.split("|") else emptyList())

            for (vid in vids) {
                val photo = try {
                    cityExport.cardWorker().getPCardPhoto(vid)
                } catch (err: Exception) {
                    null
                }
                if (photo != null) {
                    photos[vid] = photo
                }
            }

            updateCardPhotoCache.value = photos
        }
    }

    /**
     * Sets updateCardsNumbersFinished true after the list check even when it failed; nothing in
     * this class sets it back to false.
     */
    fun updateCardsData(forced: Boolean) {
        viewModelScope.launch {
            try {
                checkCardListPool(forced)
            } catch (err: Exception) {
            }
            updateCardsNumbersFinished.value = true
        }
    }

    fun checkActiveRegime(): Boolean {
        return try {
            cityExport.cardWorker().getUserCardsList().isNotEmpty()
        } catch (unused: Exception) {
            false
        }
    }

    fun findAvailableCardByVid(vid: String?): Boolean {
        return try {
            cityExport.cardWorker().cardFullDataPresent(vid)
        } catch (unused: Exception) {
            false
        }
    }

    /**
     * Only works while CardFeatures is enabled: finds the vid for the number in the profile cache
     * and tests for last status 200. Unknown numbers give false.
     */
    fun isCardStatusActive(number: String): Boolean {
        if (CardFeatures.isEnabled()) {
            val cardList = updateCardProfileCache.value
            val vid = cardList?.entries?.firstOrNull { it.value.number == number }?.key
            if (vid != null && findCardStatus(vid) == 200) {
                return true
            }
        }
        return false
    }

    /**
     * The activity check runs after the wait, so a screen closed in the meantime selects nothing.
     */
    fun showPersonalCardCreation(activity: FragmentActivity?, vid: String) {
        viewModelScope.launch {
            waitForVirtualCardOperations()
            if (activity != null && !activity.isFinishing) {
                cityExport.cardWorker().selectCard(vid)
            }
        }
    }

    fun cardsPreload() {
        viewModelScope.launch {
            try {
                cityExport.cardWorker().cardsPreload()
            } catch (err: Exception) {
            }
        }
    }

    /**
     * When the phone holds cards, counts any pending warning and replaces the unique periodic
     * BackgroundCheck work with a new one every 12 hours. Otherwise it cancels that work and
     * removes the four background-check settings.
     */
    fun checkAndStartBackgroundCardCheckTask() {
        viewModelScope.launch {
            if (cityExport.cardWorker().getUserCardsList().isNotEmpty()) {
                // Called so that a pending warning is counted before rescheduling.
                atLastWarningShowApplicable()

                val inputData: Data
                if (AppConfig.credentialsRequired()) {
                    val values = HashMap<String, Any?>()
                    // When credentials are required, the worker gets the app's magic value and the
                    // configured public key.
                    values["magic"] = App.getMagic()
                    val publicKey = AppConfig.publicKey
                    values["pk"] = publicKey ?: ""
                    inputData = Data(values)
                } else {
                    val values = HashMap<String, Any?>()
                    inputData = Data(values)
                }

                // 12 hours is the repeat interval; WorkManager may run each check later within its
                // period.
                val request = PeriodicWorkRequestBuilder<BackgroundCheck>(12, TimeUnit.HOURS)
                    .addTag(BackgroundCheck.workName())
                    .setInputData(inputData)
                    .build()

                val workManager = WorkManager.getInstance(App.getContext())
                // an already scheduled check is replaced by the new request
                workManager.enqueueUniquePeriodicWork(BackgroundCheck.workName(), ExistingPeriodicWorkPolicy.REPLACE, request)
            } else {
                try {
                    // If cancelling throws, the removals below are skipped.
                    WorkManager.getInstance(App.getContext()).cancelUniqueWork(BackgroundCheck.workName())
                    Settings.remove("settings", "virtual-card-last-background-check")
                    Settings.remove("settings", "virtual-card-background-warning-required")
                    Settings.remove("settings", "virtual-card-last-background-warning")
                    Settings.remove("settings", "virtual-card-background-warning-required-counter")
                } catch (err: Exception) {
                }
            }
        }
    }

    /**
     * Waits until no operation runs, forces a list reload and republishes it. updateAvailableCards
     * gets the whole list, updateActiveCards the cards not on this phone, and updateActivatedCards
     * those with status 200. Example: server numbers A, B and C with B on the phone give active
     * cards A and C.
     */
    fun checkCardsAvailableForRestoreAndActivate() {
        viewModelScope.launch {
            try {
                waitForVirtualCardOperations()
                checkCardListPool(true)
            } catch (err: Exception) {
                // Nothing is published if the wait or the load throws.
                return@launch
            }

            try {
                updateAvailableCards.value = activeCardsList
                updateActiveCards.value = activeCardsList.filter { cardListItem ->
                    val localCardNumbers = (updateCardProfileCache.value ?: HashMap()).values.map { it.number }
                    !localCardNumbers.contains(cardListItem.number)
                }
                updateActivatedCards.value = if (CardFeatures.isEnabled()) {
                    activeCardsList.filter { it.status == 200 }
                } else {
                    emptyList()
                }
                updateActivateAvailableCardProfilesInfo()
            } catch (err: Exception) {
            }
        }
    }

    fun getCardExpDateStatus(vid: String): VirtualCardExpDateStatus {
        return cityExport.cardWorker().cardExpDateValid(cityExport.cardWorker().getCardExpdate(vid))
    }

    /**
     * When the helper asks for initialisation, builds one shortcut per vid of the stored user set,
     * in stored order. The default colour is null for a card without a colour.
     */
    fun initShortcuts() {
        if (VirtualCardShortcutHelper.initializeRequire()) {
            val shortcuts = LinkedList<VirtualCardShortcutInfo>()
            val groupName = SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel)
            val userSet = Prefs.getString(groupName, 0, "virtual-card-user-set", null)
            val vids: Collection<String> = if (userSet != null) userSet.split("|") else emptyList()
            for (vid in ArrayList(vids)) {
                val cardVisualInfo = cityExport.cardWorker().getCardVisualInfo(vid)
                val cardColor = cityExport.cardWorker().getCardColor(vid)
                val defaultColor = cardColor?.default
                val cardNumber = cityExport.cardWorker().getCardNumber(vid)
                val color = cardVisualInfo.color
                val name = cardVisualInfo.name
                shortcuts.add(VirtualCardShortcutInfo(vid, cardNumber, color, name, defaultColor))
            }
            VirtualCardShortcutHelper.initShortcuts(shortcuts)
        }
    }

    /**
     * True once at least 48 hours have passed since local midnight of the day of the last status.
     * Example: a status at 23:00 on day 1 counts from 00:00 of day 1, so this is true from 00:00
     * of day 3, 25 hours later. Because of abs, a stored time more than 48 h ahead also gives
     * true.
     */
    fun checkLocalExpdate(vid: String?): Boolean {
        val lastStatusTime = cityExport.cardWorker().getCardLastStatusTime(vid)
        val lastStatusDay = Calendar.getInstance()
        lastStatusDay.timeInMillis = lastStatusTime
        lastStatusDay.set(Calendar.HOUR_OF_DAY, 0)
        lastStatusDay.set(Calendar.MINUTE, 0)
        lastStatusDay.set(Calendar.SECOND, 0)
        lastStatusDay.set(Calendar.MILLISECOND, 0)
        return abs(System.currentTimeMillis() - lastStatusDay.timeInMillis) >= TimeUnit.HOURS.toMillis(48L)
    }

    fun findCardColor(colorId: Int?): CardColor? {
        if (colorId != null) {
            var founded: CardColor? = null
            // runBlocking wraps only map lookups, so it returns at once. A null or unknown id
            // gives null.
            runBlocking {
                // The loaded colours win over the published activation map when both hold this
                // id.
                founded = loadedColors[colorId] ?: activateAvailableCardColors.value?.get(colorId)
            }
            return founded
        }

        return null
    }

    /**
     * Returns "" for a null or empty vid and when the worker throws.
     */
    fun findSerialByCid(vid: String?): String {
        var number = ""
        if (!vid.isNullOrEmpty()) {
            try {
                number = cityExport.cardWorker().getCardNumber(vid)
            } catch (err: Exception) {
            }
        }
        return number
    }

    /**
     * A null id, or an id in neither map, gives null.
     */
    fun findCardProfile(profileId: Int?): CardProfile? {
        if (profileId != null) {
            var found: CardProfile? = null
            runBlocking {
                // loadedProfiles is checked first, then the activation profiles published by
                // updateActivateAvailableCardProfilesInfo.
                found = loadedProfiles[profileId] ?: activateAvailableCardProfiles.value?.get(profileId)
            }
            return found
        }

        return null
    }

    /**
     * Returns VirtualCardVisualInfo("", 0) when the lookup throws.
     */
    fun findCardDisplay(number: String): VirtualCardVisualInfo {
        return try {
            cityExport.cardWorker().findCardByNumber(number)
        } catch (err: Exception) {
            VirtualCardVisualInfo("", 0)
        }
    }

    /**
     * Reads only the activation profiles, so a profile not referenced by the server list gives 0.
     */
    fun getIssuePeriodFor(profileId: Int): Int {
        return activateAvailableCardProfiles.value?.get(profileId)?.period ?: 0
    }

    fun getExtendPriceFor(profileId: Int): Int {
        return activateAvailableCardProfiles.value?.get(profileId)?.extendPrice ?: 0
    }

    fun findCardExpdate(vid: String) = cityExport.cardWorker().getCardExpdate(vid)

    /**
     * Returns the profile's period from the full profile list, unlike getIssuePeriodFor, which
     * reads only the activation profiles.
     */
    fun getAdditionalOrder(profileId: Int): Int {
        val profiles = availableCardProfiles.value ?: return 0
        return profiles.firstOrNull { it.id == profileId }?.period ?: 0
    }

    fun getIssuePriceFor(profileId: Int): Int {
        val profiles = availableCardProfiles.value ?: return 0
        return profiles.firstOrNull { it.id == profileId }?.issuePrice ?: 0
    }

    /**
     * The last status the worker stored; callers here treat 200 as active.
     */
    fun findCardStatus(vid: String): Int {
        return cityExport.cardWorker().getCardLastStatus(vid)
    }

    // The card number screen's names: the activation of a virtual card.
    val virtualCardData = MutableLiveData<Any?>()
    val virtualCardDataError = MutableLiveData<ErrorEvent?>()
    val virtualCardError = MutableLiveData<ErrorEvent?>()
    val activationStarted = MutableLiveData<Any?>()
    val activationFinished = MutableLiveData<Any?>()
    val activationProgress = MutableLiveData<Any?>()
}
