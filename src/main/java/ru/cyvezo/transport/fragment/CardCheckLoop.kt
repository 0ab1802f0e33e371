/*
 * Runs an endless polling loop that picks cards needing a status refresh and hands them to
 * CardSyncCoroutine under the synchronization tag. A round is skipped while FeatureFlags is off or
 * a restore is busy. It runs only when the current activity is at least RESUMED or forceImmediate
 * is set, and isInitialized records which case applied. After each round the loop sleeps
 * pollIntervalMs or cacheTimeoutMs, depending on hasPendingStatuses and pendingVid.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import card.mifare.AppConfig
import card.mifare.FeatureFlags
import helpers.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.SettingsKeys
import app.ui.CardSyncCoroutine
import work.WorkTags

class CardCheckLoop(
    private val model: VirtualCardViewModel,
    private val forceImmediate: Boolean
) {
    // True when a saved card is still in one of the intermediate statuses
    private fun hasPendingStatuses(): Boolean {
        // The saved set is one string of ids joined by "|"; a missing value gives an empty list
        // and so false.
        val v = Prefs.getString(
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionalKey, AppConfig.regionalSuffix),
            0,
            "virtual-card-user-set",
            null
        )
        val ids = ArrayList(v?.split("|") ?: emptyList())
        val statuses = ids.map { model.findCardStatus(it) }
        for (status in statuses) {
            if (status == 0 ||
                status == 1 ||
                status == 2 ||
                status == -2 ||
                status == -1
            ) {
                return true
            }
        }
        return false
    }

    suspend fun run() {
        while (true) {
            try {
                if (FeatureFlags.isEnabled() && !model.isRestoreBusy) {
                    // The cast follows App.fastPay. If currentActivity is null or of another type,
                    // the cast throws, the catch swallows it, and the round is skipped.
                    val isLifecycleReady = if (App.fastPay) {
                        (App.currentActivity as FastPayActivity)
                            .lifecycle
                            .currentState
                            .isAtLeast(Lifecycle.State.RESUMED)
                    } else {
                        (App.currentActivity as NewMainActivity)
                            .lifecycle
                            .currentState
                            .isAtLeast(Lifecycle.State.RESUMED)
                    }
                    if (isLifecycleReady || forceImmediate) {
                        // isInitialized is true only when the screen is not resumed and
                        // forceImmediate is false; attempted rounds and disabled or busy states
                        // set it false.
                        model.isInitialized = false
                        // A card qualifies when it is not excluded and is in an intermediate
                        // status, equals pendingVid, or was last checked at least the timeout ago.
                        // Example: with cacheTimeoutMs 600000, a card last checked 700000 ms ago
                        // qualifies. Math.abs makes a timestamp in the future count by its
                        // distance too.
                        val waitList = ArrayList(
                            model.cardRepository.worker().getUserCardsList().filter { id ->
                                if (App.isExcluded(id)) {
                                    false
                                } else {
                                    val last = model.findCardStatus(id)
                                    // In fast-pay mode a card with status 200 is rechecked only every 36 hours
                                    last == 0 ||
                                        last == 1 ||
                                        last == 2 ||
                                        last == -2 ||
                                        last == -1 ||
                                        Math.abs(System.currentTimeMillis() - model.cardRepository.worker().getCardLastStatusTime(id)) >=
                                        (if (App.fastPay && model.findCardStatus(id) == 200) TimeUnit.HOURS.toMillis(36L) else model.cacheTimeoutMs) ||
                                        id == model.pendingVid
                                }
                            }
                        )
                        if (waitList.isNotEmpty()) {
                            val currentGroup = WorkTags.synchronizationTag()
                            // The sync runs in its own coroutine, so this loop does not wait for
                            // it before sleeping.
                            model.viewModelScope.launch {
                                CardSyncCoroutine(model, waitList, currentGroup).run()
                            }
                        }
                        // pendingVid is cleared after the first round that filtered cards, whether
                        // or not it made the list.
                        model.pendingVid = null
                    } else {
                        model.isInitialized = true
                    }
                } else {
                    model.isInitialized = false
                }
            } catch (_: Exception) {
            }
            // Polls faster while any card is pending or pendingVid is set, otherwise waits
            // cacheTimeoutMs. The delay sits outside the try, so failed rounds also wait; a failed
            // status read counts as nothing pending.
            val pending = try { hasPendingStatuses() } catch (_: Exception) { false }
            val interval = if (pending || model.pendingVid != null) model.pollIntervalMs else model.cacheTimeoutMs
            delay(interval)
        }
    }
}
