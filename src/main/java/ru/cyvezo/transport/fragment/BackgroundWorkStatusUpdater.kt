/*
 * Reacts to a WorkInfo state change for one work tag by updating busy flags on a
 * VirtualCardViewModel and, for the user tag, deciding whether to start another card sync round.
 * Synchronization and activation tags only set their own flag, recompute isUpdating and may
 * refresh cards. The user tag also filters the repository's cards, may trigger a full cards check,
 * and launches CardSyncCoroutine in the model's scope. retryCount, shared with the model, counts
 * these rounds.
 */
package ru.cyvezo.transport.fragment

import android.content.Context
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import card.mifare.AppConfig
import card.mifare.FeatureFlags
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import app.ui.CardSyncCoroutine
import work.WorkTags

class BackgroundWorkStatusUpdater(
    private val tag: String,
    private val model: VirtualCardViewModel,
    private val state: WorkInfo.State
) {
    suspend fun run() {
        val userTag = WorkTags.userTag()
        if (tag != userTag) {
            if (tag == WorkTags.synchronizationTag()) {
                // ENQUEUED and BLOCKED count as busy along with RUNNING, so the restore flag stays
                // set until the work is finished, failed or cancelled.
                model.isRestoreBusy = state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.BLOCKED
                // isUpdating is the OR of all three flags, so it clears only when every kind of
                // work is idle.
                model.isUpdating.value = model.isBackgroundRunning || model.isRestoreBusy || model.isActivateBusy
                if (!model.isRestoreBusy && model.retryCount > 0) model.refreshAllCards(true)
                return
            }
            if (tag == WorkTags.activationTag()) {
                // Unlike the other two tags, activation counts as busy only while RUNNING.
                model.isActivateBusy = state == WorkInfo.State.RUNNING
                model.isUpdating.value = model.isBackgroundRunning || model.isRestoreBusy || model.isActivateBusy
                if (!model.isActivateBusy && model.retryCount > 0) model.refreshAllCards(false)
            }
            return
        }
        model.isBackgroundRunning = state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.BLOCKED
        model.isUpdating.value = model.isBackgroundRunning || model.isRestoreBusy || model.isActivateBusy
        // Each sync round increments retryCount, so this block runs again only while retryCount is
        // below maxRetries.
        if (FeatureFlags.isEnabled() && !model.isBackgroundRunning && model.retryCount < model.maxRetries) {
            model.awaitIdle()
            if (model.retryCount > 0) delay(5000)
            val userCardsList = model.cardRepository.worker().getUserCardsList()
            val updatedCardList = model.cardRepository.worker().getUpdatedCardList()
            // The first round also takes cards listed as updated, while later rounds take only
            // those that needsUpdate still flags. Both keep only non-excluded cards whose status
            // is 200.
            val list = if (model.retryCount == 0) {
                ArrayList(userCardsList.filter {
                    !App.isExcluded(it) && model.findCardStatus(it) == 200 &&
                        (updatedCardList.contains(it) || model.needsUpdate(it))
                })
            } else {
                ArrayList(userCardsList.filter {
                    !App.isExcluded(it) && model.findCardStatus(it) == 200 && model.needsUpdate(it)
                })
            }
            // A full check runs on the second round (retryCount 1). It also runs on the first
            // round when nothing was selected and the "virtual-card-user-local-check" preference
            // is true, and in that case retryCount jumps to 1 first.
            if (model.retryCount == 1 ||
                (model.retryCount == 0 && list.isEmpty() &&
                    App.getContext()
                        .getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionalKey, AppConfig.regionalSuffix),
                            Context.MODE_PRIVATE
                        )
                        .getBoolean("virtual-card-user-local-check", false))
            ) {
                if (!model.isRestoreBusy) {
                    if (model.retryCount == 0 && list.isEmpty()) {
                        model.retryCount = 1
                    }
                    model.prepareCardsCheck()
                    model.setCardsChecking(true)
                    model.checkCards()
                }
            }
            // Sync is skipped only when the list is empty and the preference is set, so an empty
            // list with the preference off still counts a round. Example: retryCount 0, empty
            // list, preference true: the check runs, retryCount becomes 1 and no sync is launched.
            if (!(list.isEmpty() &&
                    App.getContext()
                        .getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionalKey, AppConfig.regionalSuffix),
                            Context.MODE_PRIVATE
                        )
                        .getBoolean("virtual-card-user-local-check", false))
            ) {
                model.retryCount++
                val currentGroup = WorkTags.userTag()
                model.viewModelScope.launch {
                    CardSyncCoroutine(model, list, currentGroup).run()
                }
            }
        }
        // This refresh also runs for the user tag when FeatureFlags is off.
        if (!model.isBackgroundRunning && model.retryCount > 0) model.refreshAllCards(false)
    }
}
