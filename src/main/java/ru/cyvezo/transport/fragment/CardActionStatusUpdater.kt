/*
 * Publishes a profile code to the model's selectedProfile, clearing App.pendingCardTag under a
 * lock on App unless the code is stateSuccess or stateLoading.
 */
package ru.cyvezo.transport.fragment

import ru.cyvezo.transport.App

class CardActionStatusUpdater(
    private val profileCode: Int,
    private val model: VirtualCardViewModel
) {
     fun invoke() {
        try {
            if (profileCode != model.stateSuccess && profileCode != model.stateLoading) {
                synchronized(App) { App.pendingCardTag = null }
            }
        } catch (_: Exception) {
        }
        model.selectedProfile.value = profileCode
    }
}
